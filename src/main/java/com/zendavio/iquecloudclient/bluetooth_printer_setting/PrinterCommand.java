package com.zendavio.iquecloudclient.bluetooth_printer_setting;

/**
 * ESC/POS commands built from a parameter.
 */
public class PrinterCommand {
    /** ESC J n: print the buffer and feed the paper n dots. */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        return new byte[]{0x1B, 0x4A, (byte) feed};
    }
}
