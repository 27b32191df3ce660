/*
 * Publishes one message to an MQTT broker. publishMqttMessage formats eight data_antrian entries
 * into the mqtt_panggil_ulang string, sends it to topic 0/first/second, and runs the connect,
 * publish and disconnect on a new thread. The client id comes from the device's Android ID, and
 * the broker address and credentials come from string resources.
 */
package com.zendavio.iquecloudclient;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttPublisher {

    private Context context;

    public MqttPublisher(Context context){
        this.context = context;
    }

    /**
     * data_antrian needs at least eight entries, and entries 0 and 1 also form the topic, e.g.
     * {"a","b",...} gives "0/a/b". The method returns before the message is sent; only a failure
     * to create the client reaches the caller.
     */
    public void publishMqttMessage(String[] data_antrian) throws MqttException {

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = new Md5().md5(android_id).toUpperCase();
        // The last 20 characters of the upper-cased md5 result plus "p", e.g. a 32-character
        // result drops its first 12. The result must be at least 20 characters long or substring
        // throws.
        String clientId = deviceId.substring(deviceId.length() - 20) + "p";

        final MqttMessage mqttMessage = new MqttMessage();
        String message = context.getResources().getString(R.string.mqtt_panggil_ulang
                , data_antrian[0]
                , data_antrian[1]
                , data_antrian[2]
                , data_antrian[3]
                , data_antrian[4]
                , data_antrian[5]
                , data_antrian[6]
                , data_antrian[7]);

        final String topic = "0/"+data_antrian[0]+"/"+data_antrian[1];

        mqttMessage.setPayload(message.getBytes());
        try {

            String broker_url = context.getString(R.string.broker_url);
            // MemoryPersistence keeps in-flight message state in memory only, so nothing is
            // written to storage.
            final MqttClient mqttClientPublish = new MqttClient(broker_url, clientId, new MemoryPersistence());
            final MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setKeepAliveInterval(30);

            // will is a topic and message sent if the client disconnects ungracefully
            mqttConnectOptions.setWill(mqttClientPublish.getTopic("Error"),"something went wrong!".getBytes(), 1, true);
            mqttConnectOptions.setUserName(context.getString(R.string.mqtt_username));
            mqttConnectOptions.setPassword(context.getString(R.string.mqtt_password).toCharArray());
            // With a clean session, the broker keeps no subscriptions for this id between
            // connections.
            mqttConnectOptions.setCleanSession(true);
            // The network work runs off the calling thread. Connect or publish failures are only
            // logged and never reach the caller. Every publish uses the same client id, so one
            // connection is open at a time: the broker drops an earlier one with that id.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on the class means only one publish thread in this process runs the
                    // connect-to-close sequence at a time.
                    synchronized (MqttPublisher.class) {
                        try {
                            mqttClientPublish.connect(mqttConnectOptions);
                            mqttClientPublish.subscribe(topic);

                            MqttTopic current_topic = mqttClientPublish.getTopic(topic);
                            current_topic.publish(mqttMessage);
                            mqttClientPublish.unsubscribe(topic);
                            mqttClientPublish.disconnect();
                        } catch (MqttException e) {
                            Log.e(MqttPublisher.class.getSimpleName(), e.getMessage());
                        } finally {
                            try {
                                // Disconnects only if still connected, e.g. after a publish error,
                                // then closes the client in every case.
                                if (mqttClientPublish.isConnected()) {
                                    mqttClientPublish.disconnect();
                                }
                                mqttClientPublish.close();
                            } catch (MqttException e) {
                                Log.e(MqttPublisher.class.getSimpleName(), e.getMessage());
                            }
                        }
                    }
                }
            });
            thread.start();
        } catch (MqttException e) {
            Log.e(MqttPublisher.class.getSimpleName(), e.getMessage());
            // Logs and rethrows, so the caller sees the failure and no publish thread is started.
            throw e;
        }

    }
}
