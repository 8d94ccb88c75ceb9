/*
 * Single-method contract that maps one input string to a computed string.
 */
package org.quaterix;

public interface ComputableValue {

    String compute(String str);

}
