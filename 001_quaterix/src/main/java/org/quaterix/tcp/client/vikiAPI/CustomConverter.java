/*
 * Combines Gson serialization of request methods with deserialization of responses; subclasses
 * implement both.
 */
package org.quaterix.tcp.client.vikiAPI;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

public abstract class CustomConverter implements JsonSerializer<BaseApiMethod>,
                                                 JsonDeserializer<BaseApiResponse> {
}
