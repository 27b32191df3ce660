package com.zendavio.iquecloudclient;

import android.content.Context;
import android.telephony.SmsManager;

/**
 * Sends a ticket text to the customer's phone by SMS.
 */
class SMSmanager {
    private final Context context;

    public SMSmanager(Context context) {
        this.context = context;
    }

    public void sendSMS(String mobile_no, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(mobile_no, null, smsManager.divideMessage(message), null, null);
    }
}
