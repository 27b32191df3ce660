package com.zendavio.iquecloudclient;

import android.content.Context;
import android.telephony.SmsManager;

/**
 * Sends a ticket text to the customer's phone by SMS.
 */
class SMSmanager {
    public SMSmanager(Context context) {
    }

    public void sendSMS(String mobile_no, String message) {
        SmsManager.getDefault().sendTextMessage(mobile_no, null, message, null, null);
    }
}
