/*
 * String codes for device commands, each a two-digit number in text form. BINARY_COMMANDS gathers
 * the design, logo and image load and print codes so callers can tell those commands apart by a
 * single lookup.
 */
package org.quaterix.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PiritCommands {

    public final static String GET_STATUS = "00";

    public final static String GET_INFO = "02";

    public final static String PRINT_Z_REPORT = "21";

    public final static String OPEN_SHIFT = "23";

    public final static String CANCEL_CHECK = "32";

    public final static String CLOSE_CHECK = "31";

    public final static String MAKE_REG = "60";

    public final static String CLOSE_FN = "71";

    public final static String READ_TABLE_SETTINGS = "11";
    
    public final static String WRITE_TABLE_SETTINGS = "12";
    
    public final static String OPEN_DOCUMENT = "30";
    
    public final static String OPEN_CORRECTION_DOCUMENT = "58";
    
    public final static String PRINTER_STATE = "04";
    
    public final static String MONEY_DRAWER_STATE = "81";

    public final static String LOAD_DESIGN = "17";
    
    public final static String LOAD_LOGO = "15";
    
    public final static String LOAD_IMAGE = "18";
    
    public final static String PRINT_IMAGE = "55";
    
    public final static String PRINT_PNG_IMAGE = "67";
    
    /**
     * Holds exactly five codes: LOAD_DESIGN, LOAD_LOGO, LOAD_IMAGE, PRINT_IMAGE and
     * PRINT_PNG_IMAGE; test a code with contains().
     */
    public final static Set<String> BINARY_COMMANDS = new HashSet<>(Arrays.asList(LOAD_DESIGN,LOAD_LOGO,LOAD_IMAGE, PRINT_IMAGE, PRINT_PNG_IMAGE));
    
}
