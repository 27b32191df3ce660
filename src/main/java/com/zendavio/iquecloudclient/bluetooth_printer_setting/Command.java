package com.zendavio.iquecloudclient.bluetooth_printer_setting;

/**
 * ESC/POS commands whose byte 2 is the parameter, set by the caller before each send.
 */
public class Command {
    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] ESC_Align = {0x1B, 0x61, 0x00};
    /** GS ! n: character width (high nibble) and height (low nibble) multipliers. */
    public static byte[] GS_ExclamationMark = {0x1D, 0x21, 0x00};
}
