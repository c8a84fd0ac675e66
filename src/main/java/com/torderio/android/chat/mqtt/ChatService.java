/*
 * Keeps an MQTT connection alive from a background Android service, using the Eclipse Paho async
 * client. It publishes chat messages and presence, subscribes to topics fetched from a web
 * service, and passes arriving messages to PushReceiveProcessingCenter. Nearly every request,
 * including the service's own publish and subscribe calls, travels as a broadcast with action
 * MESSAGE_RECEIVER_ACTION and extras msgtype, arg1, arg2 and arg3; sendMessage builds these and
 * the receiver set up in registerMainBroadcast handles them. A connect runs start, then
 * tryFreshConnect, then the subscription fetch or cached file, then doConnect and doConnectTask,
 * which on success sends presence and subscribes. subscribedTopics and the volatile isConnecting
 * flag are shared by broadcast handlers, background tasks and Paho callbacks, while the
 * AlarmManager ping and connectivity broadcasts drive reconnection.
 */
package com.torderio.android.chat.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.NetworkUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {

    private static final String TAG = ChatService.class.getSimpleName();
    public static final String ACTION_KEEP_ALIVE = "com.ralbetec.torderio.ACTION_KEEP_ALIVE";
    public static final String ACTION_START = "com.ralbetec.torderio.ACTION_START";
    public static final String MQTT_PING_ACTION = "com.ralbetec.torderio.mqtt.PING";
    private static final String ACTION_RECONNECT = "com.ralbetec.torderio.RECONNECT";
    ///////////////////////////////////////////////////
    // service control
    ///////////////////////////////////////////////////
    public static final int SERVICE_START_FOREGROUND = 32;
    public static final int SERVICE_STOP_FOREGROUND = 33;
    public static final int SERVICE_READY = 28;
    /**
     * Action shared by every control broadcast, whether it comes from another component or from
     * this service through sendMessage. The msgtype extra selects the case in the
     * registerMainBroadcast handler, and the int constants here are its values.
     */
    public static final String MESSAGE_RECEIVER_ACTION = "com.ralbetec.torderio.MESSAGE";
    public static final int SERVICE_CONNECT_TRUE = 30;
    public static final int SERVICE_CONNECT_FALSE = 31;
    public static final int MSG_STOP = 5;
    public static final int MSG_CONNECT = 6;
    public static final int MSG_DISCONNECT = 7;
    public static final int MSG_RECONNECT = 8;
    public static final int MSG_MQTT_CONNECTING = 9;
    ///////////////////////////////////////////////////
    // MQTT connections
    ///////////////////////////////////////////////////
    public static final int MQTT_SUBSCRIBE = 21;
    public static final int MQTT_UNSUBSCRIBE = 22;
    public static final int MQTT_CONNECTED = 10;
    public static final int MQTT_DISCONNECTED = 11;
    public static final int MQTT_CONNECTION_LOST = 12;
    public static final int MQTT_PUBLISH_ARRIVED = 13;
    public static final int MQTT_PUBLISH_SENT = 14;
    public static final int MQTT_SUBSCRIBE_SENT = 15;
    public static final int MQTT_KEEPALIVE_FAILED = 16;
    public static final int MQTT_CONNECT_FAILED = 17;
    public static final int MQTT_PUBLISH_FAILED = 18;
    public static final int MQTT_SUBSCRIBE_FAILED = 19;
    public static final int MQTT_NO_CONNECTION = 20;
    public static final int MQTT_UNSUBSCRIBE_SENT = 26;
    public static final int MQTT_UNSUBSCRIBE_FAILED = 27;
    public static final int MQTT_PUBLISH = 23;
    public static final int MSG_PING = 25;
    public static final int MQTT_SEND_ONLINE = 24;

    /**
     * Guards registerMainBroadcast against registering svcReceiver twice. disconnect and onDestroy
     * reset it so that start can register a fresh receiver.
     */
    private boolean svcReceiverRegistered;
    private MainBroadcastReceiver svcReceiver;
    public volatile boolean isStarted = false;
    /**
     * Local record of topics confirmed by the Paho subscribe and unsubscribe callbacks, used to
     * filter out duplicate requests. It is cleared on stop, disconnect, connection loss and a
     * thrown connect exception, so every topic is requested again. The sync receiver also hands
     * this list to another instance.
     */
    private ArrayList<String> subscribedTopics = new ArrayList<String>();

    private Context context;

    private IMqttAsyncClient mqttClient;

    private TordeRioWS networkOperator;

    private PingSender pingSender;

    private int retryCount = 0;


    /**
     * True while a subscription fetch or connect attempt is in flight. tryFreshConnect does
     * nothing while it is set, and the fetch and connect callbacks clear it again.
     */
    private volatile boolean isConnecting = false;
    /**
     * Interval of the wake-up ping alarm: 20 * 60 = 1200 seconds, which fits in a short.
     */
    private short keepAliveSeconds = 20 * 60;

    private ConversationManager conversationManager;
    private PowerManager pm;
    public long startTime;

    private PushReceiveProcessingCenter pushReceiveProcessingCenter;

    private TordeRioPreferences preferences;

    /**
     * Returns null, so clients cannot bind. They reach the service only through start requests and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        startTime = System.currentTimeMillis();

        preferences = TordeRioPreferences.getInstance().init(ChatService.this);

        networkOperator = TordeRioWS.getInstance().initialize(context);
        pushReceiveProcessingCenter = PushReceiveProcessingCenter.getInstance().init(context, preferences);


        // Registers the control receiver before anything broadcasts to it. Registration also
        // broadcasts SERVICE_READY.
        registerMainBroadcast();

        // Connectivity changes trigger reconnects through mConnectivityChanged. This receiver is
        // unregistered only in onDestroy.
        registerReceiver(mConnectivityChanged,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        conversationManager = ConversationManager.getInstance(context);

        // Kept for the partial wake locks taken in the connectivity callback and the MQTT
        // callbacks.
        pm = (PowerManager) getSystemService(POWER_SERVICE);
    }

    /**
     * Creates and registers the control receiver and the sync receiver only when each is absent.
     * This lets start call it after disconnect has dropped svcReceiver without registering
     * anything twice.
     */
    private void registerMainBroadcast() {
        if (!svcReceiverRegistered) {
            svcReceiver = new MainBroadcastReceiver() {
                @Override
                public void gotBroadcast(Context context, Intent intent) {
                    // Every control intent must carry an extras bundle. A missing msgtype reads as
                    // 0, which matches no case and is ignored.
                    final Bundle bundle = intent.getExtras();
                    int msgtype = bundle.getInt("msgtype");
                    switch (msgtype) {
                        // stop also unregisters this very receiver. Later control broadcasts go
                        // unhandled until start registers a new one.
                        case MSG_STOP:
                            Log.d(TAG, "MQTT stop");
                            subscribedTopics.clear();
                            stop();
                            break;
                        case MSG_DISCONNECT:
                            Log.d(TAG, "MQTT disConnect");
                            disconnect();
                            break;
                        case MSG_RECONNECT:
                            Log.d(TAG, "MQTT reConnect: " + bundle.getString("arg1") + "," 
                            + bundle.getString("arg2") + "," + bundle.getString("arg3"));                            
                            break;
                        // Publish results come back through this same receiver with the message id
                        // in arg1. The message is stored with status 0 on success and 2 on
                        // failure. A failure also forces a fresh subscription fetch and connect
                        // attempt unless one is already running.
                        case MQTT_PUBLISH_SENT:
                            Log.d(TAG, "MQTT message sent " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
                            processSuccessMessage(bundle);
                            break;
                        case MQTT_PUBLISH_FAILED:
                            Log.d(TAG, "MQTT message send failed " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
                            processFailMessage(bundle);
                            tryFreshConnect(true);
                            break;
                        case MQTT_PUBLISH:
                            // Publishing happens here only when the checked package is not
                            // installed; otherwise this receiver drops the request. arg1 is the
                            // topic, arg2 the text payload and arg3 the message id reported back.
                            if (!Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                                Log.d(TAG, "Sending message: " + bundle.getString("arg1")
                                        + " ," + bundle.getString("arg2") + ", " + bundle.getString("arg3"));
                                final String messageId = bundle.getString("arg3");
                                // QoS 1 asks the broker to acknowledge delivery at least once, and
                                // the message is not retained for later subscribers. The payload
                                // bytes use the platform default charset.
                                MqttMessage m = new MqttMessage();
                                m.setPayload(bundle.getString("arg2").getBytes());
                                m.setQos(1);
                                m.setRetained(false);
                                try {
                                    if (mqttClient != null) {
                                        mqttClient.publish(bundle.getString("arg1"),
                                                m, null, new IMqttActionListener() {
                                                    @Override
                                                    public void onSuccess(IMqttToken asyncActionToken) {
                                                        sendMessage(MQTT_PUBLISH_SENT, messageId, null, null);
                                                    }

                                                    @Override
                                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                                        Log.d(TAG, "Publish fail onFailure");
                                                        sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
                                                    }
                                                });
                                    } else {
                                        Log.d(TAG, "MQTT = null. publish fail");
                                        // A null client, a thrown MqttException and an
                                        // asynchronous failure all end in the same
                                        // MQTT_PUBLISH_FAILED broadcast for this message id.
                                        sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
                                    }
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "MqttException");
                                    sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
                                }

                            }
                            break;
                        case MQTT_SUBSCRIBE:
                            Log.d(TAG, "MQTT subscribe: " + bundle.getString("arg1"));
                            if (mqttClient != null) {
                                // Runs on a background Task. The topic is recorded only in
                                // onSuccess, so a failed subscribe leaves it absent and a later
                                // request tries it again.
                                Task.callInBackground(new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        final String topic = bundle.getString("arg1");
                                        if (!subscribedTopics.contains(topic)) {
                                            mqttClient.subscribe(topic, 1, null, new IMqttActionListener() {
                                                @Override
                                                public void onSuccess(IMqttToken asyncActionToken) {
                                                    subscribedTopics.add(topic);
                                                }

                                                @Override
                                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                                                }
                                            });
                                        }

                                        return null;
                                    }
                                });
                            }
                            break;
                        case MQTT_UNSUBSCRIBE:
                            Log.d(TAG, "MQTT unSubscribe: " + bundle.getString("arg1"));
                            try {
                                if (mqttClient != null) {
                                    final String topic = bundle.getString("arg1");
                                    // Only topics recorded as subscribed are sent to the broker,
                                    // and unknown topics are ignored. Removal from the record
                                    // waits for the broker's confirmation.
                                    if (subscribedTopics.contains(topic)) {
                                        mqttClient.unsubscribe(topic, null, new IMqttActionListener() {
                                            @Override
                                            public void onSuccess(IMqttToken asyncActionToken) {
                                                subscribedTopics.remove(topic);
                                            }

                                            @Override
                                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                                            }
                                        });
                                    }
                                }
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                            break;

                        // Presence request: arg1 is the topic and arg2 a payload in which every
                        // "offline" becomes "online", e.g. {"status":"offline"} becomes
                        // {"status":"online"}. It is published at QoS 1 in the background and
                        // skipped under the same installed-package check as MQTT_PUBLISH.
                        case MQTT_SEND_ONLINE:
                            if (!Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                                Task.callInBackground(new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        String payload = bundle.getString("arg2").replace("offline", "online");
                                        Log.d(TAG, "Sending online to: " + bundle.getString("arg1") + " with " + payload);

                                        try {
                                            MqttMessage keepAlive = new MqttMessage();
                                            keepAlive.setPayload(payload.getBytes());
                                            keepAlive.setQos(1);
                                            if (mqttClient != null) {
                                                mqttClient.publish(bundle.getString("arg1"), keepAlive);
                                            }
                                        } catch (MqttException e) {
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }
                                });
                            }
                            break;

                    }
                }
            };
            // Only broadcasts with MESSAGE_RECEIVER_ACTION reach this receiver. SERVICE_READY then
            // tells listeners that the service accepts control messages.
            registerReceiver(svcReceiver, new IntentFilter(MESSAGE_RECEIVER_ACTION));
            svcReceiverRegistered = true;
            sendMessage(SERVICE_READY, null, null, null);
        }

        // Created once and kept registered through disconnect; only onDestroy removes it.
        if (synchronizeChatServiceReceiver == null) {
            synchronizeChatServiceReceiver = new SynchronizeChatServiceReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.torderio.android.services.subscribe");
            filter.addAction("com.torderio.android.check.otherservices");
            filter.addAction("com.torderio.android.services.running");
            filter.addAction("com.torderio.android.services.main");
            registerReceiver(synchronizeChatServiceReceiver, filter);
        }
    }

    /**
     * arg1 holds the message id that the publish path put in the result broadcast. The message is
     * stored with status 0.
     */
    private void processSuccessMessage(Bundle bundle) {
        String messageId = bundle.getString("arg1");
        conversationManager.updateMessage(messageId, 0);
    }

    /**
     * Same lookup as processSuccessMessage, but the message is stored with status 2.
     */
    private void processFailMessage(Bundle bundle) {
        String messageId = bundle.getString("arg1");
        conversationManager.updateMessage(messageId, 2);
    }

    /**
     * Obtains a Subscription and acts on it. With doSubscribe true it always asks the web service;
     * with false it reads the cached subscription file first and asks the web service only when
     * the file is empty. While isConnecting is set nothing happens, so overlapping triggers
     * (publish failure, connection loss, ping failure, connectivity change) collapse into one
     * attempt.
     */
    private void tryFreshConnect(boolean doSubscribe) {
        Log.d(TAG, "tryFreshConnect");
        if (!isConnecting) {            
            if (doSubscribe) {
                Log.d(TAG, "renew subscription");
                networkOperator.getSubscriptions("",
                        getSubscriptionSuccess(),
                        getSubscriptionError()
                );
                // Set after the request is queued. The success and error listeners clear it.
                isConnecting = true;
            } else {
                final String content = StorageUtil.getStringFromFile(StorageUtil.APP_FOLDER + "subs.torderio");
                if (!TextUtils.isEmpty(content)) {
                    Log.d(TAG, "use cached subscription");
                    final JSONObject jObject;
                    try {
                        jObject = new JSONObject(content);
                        Subscription subscription = JSONUtil.parseSubscriptions(jObject);
                        // When the checked package is installed, this service does not connect
                        // itself. It only broadcasts MQTT_SUBSCRIBE requests, which the control
                        // receiver acts on only if mqttClient exists.
                        if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {                            
                            for (Subscription.SubscribeTopic subscribeTopic : subscription.topics) {
                                sendMessage(MQTT_SUBSCRIBE, subscribeTopic.topicName, null, null);                              
                            }                                                      
                        } else {                           
                            // When not connected, doConnect builds a new client and subscribes
                            // after connecting. When connected, only topics missing from the
                            // record are requested: with cached topics a, b, c and a already
                            // recorded, requests go out for b and c.
                            if (!isConnected()) {
                                doConnect(subscription);
                            } else {
                                for (Subscription.SubscribeTopic subscribeTopic : subscription.topics) {                                
                                    if (!subscribedTopics.contains(subscribeTopic.topicName)) {
                                        sendMessage(MQTT_SUBSCRIBE, subscribeTopic.topicName, null, null);
                                    }                               
                                }             
                            }   
                        }
                    } catch (JSONException e) {
                        // A malformed cache leaves isConnecting false, since this branch never set
                        // it. The next trigger tries again.
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "try to use cached subscription but it is empty, renew subscription");
                    networkOperator.getSubscriptions("",
                            getSubscriptionSuccess(),
                            getSubscriptionError()
                    );
                    isConnecting = true;
                }
            }
        }
    }

    /**
     * Accepts only a response with status true and errorCode 0; anything else, or a missing field,
     * just clears isConnecting. On success the raw response is written to the cache file, so
     * tryFreshConnect(false) can reuse it after a connection loss without a network call.
     */
    private Response.Listener<JSONObject> getSubscriptionSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        Subscription subscription = JSONUtil.parseSubscriptions(response);
                        StorageUtil.writeToFile(context, response.toString(), "subs.torderio");
                        // Cleared before doConnect, which sets it again for the connect attempt
                        // itself.
                        isConnecting = false;

                        if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                            for (Subscription.SubscribeTopic subscribeTopic : subscription.topics) {
                                sendMessage(MQTT_SUBSCRIBE, subscribeTopic.topicName, null, null);                              
                            }                                                      
                        } else {                           
                            if (!isConnected()) {
                                doConnect(subscription);
                            } else {
                                for (Subscription.SubscribeTopic subscribeTopic : subscription.topics) {                                
                                    if (!subscribedTopics.contains(subscribeTopic.topicName)) {
                                        sendMessage(MQTT_SUBSCRIBE, subscribeTopic.topicName, null, null);
                                    }                               
                                }             
                            }   
                        }
                        
                    } else {
                        isConnecting = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isConnecting = false;
                }
            }
        };
    }

    /**
     * Network or server errors only clear the flag. Reconnection waits for another trigger.
     */
    private Response.ErrorListener getSubscriptionError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                isConnecting = false;
            }
        };
    }

    /**
     * Every start request runs start again. START_STICKY asks Android to recreate the service
     * after it is killed, which calls onStartCommand again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        return Service.START_STICKY;
    }

    /**
     * Returns false when no client exists; otherwise it reports Paho's connection state.
     */
    private boolean isConnected() {
        if(mqttClient == null) {
            return false;
        }
        return mqttClient.isConnected();
    }

    /**
     * Any connectivity type other than NetworkUtil.TYPE_NOT_CONNECTED counts as available.
     */
    private boolean isNetworkAvailable() {
        int status = NetworkUtil.getConnectivityStatus(context);
        return status != NetworkUtil.TYPE_NOT_CONNECTED;
    }

    /**
     * Full shutdown: disconnect tears down the receivers and the client, then stopSelf ends the
     * service. onDestroy calls this again, and the null checks in disconnect skip work that is
     * already done.
     */
    private void stop() {        
        disconnect();
        isStarted = false;
        stopSelf();
    }

    /**
     * Drops the topic record, the ping receiver and the control receiver, then disconnects the
     * client and waits up to 3000 ms for completion. The client is set to null even if disconnect
     * throws, so the next connect builds a new one.
     */
    private void disconnect() {        
        subscribedTopics.clear();        
        if (pingSender != null) {
            unregisterReceiver(pingSender);
            pingSender = null;
        }
        
        if (svcReceiver != null) {
            unregisterReceiver(svcReceiver);
            svcReceiver = null;
        }        
        svcReceiverRegistered = false;
        
        if (mqttClient != null) {
            try {
                final IMqttToken disconnectToken = mqttClient.disconnect();
                disconnectToken.waitForCompletion(3000L);
                if (disconnectToken.isComplete()) {
                    Log.d(TAG, "MQTT disconnected");
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttClient = null;
        }
    }

    /**
     * Builds the shared control intent. Unused args are stored as null, so handlers that read them
     * get null. The broadcast reaches this service's own control receiver and any other receiver
     * registered for the action.
     */
    private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
        Intent intent = new Intent(MESSAGE_RECEIVER_ACTION);
        Bundle mBundle = new Bundle();
        mBundle.putInt("msgtype", msgtype);
        mBundle.putString("arg1", arg1);
        mBundle.putString("arg2", arg2);
        mBundle.putString("arg3", arg3);
       
        intent.putExtras(mBundle);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed");
        // Both receivers are registered once, during onCreate, so this is the only place that
        // removes them.
        unregisterReceiver(mConnectivityChanged);
        unregisterReceiver(synchronizeChatServiceReceiver);
        svcReceiverRegistered = false;
        // stop() unregisters svcReceiver if it is still registered
        stop();
    }

    /**
     * Registers the control receiver again if disconnect removed it and registers one PingSender
     * for the alarm action. With a network present it forces a fresh subscription fetch; without
     * one, the connectivity receiver starts the attempt later.
     */
    private void start() {
        registerMainBroadcast();
        if (pingSender == null) {
            pingSender = new PingSender();
            registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION));
        }

        if (isNetworkAvailable()) {
            if (networkOperator == null) {
                networkOperator = TordeRioWS.getInstance().initialize(this);
            }
            tryFreshConnect(true);
        }

    }

    /**
     * Builds a new Paho async client from the Subscription and hands the connect to doConnectTask.
     * isConnecting stays set until that attempt reports back. An exception while building the
     * options or the client clears the flag and arms the ping alarm.
     */
    private void doConnect(Subscription subscription) {
        Log.d(TAG, "doConnect()");
        sendMessage(MSG_MQTT_CONNECTING, null, null, null);

        isStarted = true;
        isConnecting = true;

        final MqttConnectOptions conOpt = new MqttConnectOptions();
        // We want to reconnect. So set to false.
        conOpt.setCleanSession(false);

        try {
            // Plain TCP is used unless the subscription's encrypt field equals "ssl" in any letter
            // case. In that case SslUtil supplies a client-certificate socket factory.
            String protocol = "tcp://";

            if (subscription.encrypt.equalsIgnoreCase("ssl")) {
                protocol = "ssl://";
                SslUtil sslUtil = new SslUtil();
                SocketFactory s = sslUtil.getSocketFactory(context, "ca.crt", "client.crt", "client_pass.mqtt", "CLIENT_CERT_PASSWORD");
                conOpt.setSocketFactory(s);
                Properties sslClientProperties = new Properties();
                sslClientProperties.setProperty("com.ibm.ssl.protocol", "SSLv3");
                conOpt.setSSLProperties(sslClientProperties);
            }

            final String brokerUrl = new StringBuilder(protocol).append(subscription.host).append(":").append(subscription.port).toString();

            // MemoryPersistence keeps in-flight QoS 1 state only in process memory, so that state
            // is lost if the process dies. With clean session off, the broker can resume the
            // session only for the same clientId.
            mqttClient = new MqttAsyncClient(brokerUrl, subscription.clientId, new MemoryPersistence());

            conOpt.setUserName(subscription.username);
            conOpt.setPassword(subscription.password.toCharArray());

            // Last will and testament of the client
            if (subscription.will != null) {
                // The will topic is stored because sendOnline and PingSender publish to it later.
                // The will is retained, so after an unexpected drop the broker keeps it as the
                // last message on that topic.
                preferences.setMqttWillTopic(subscription.will.topic);
                conOpt.setWill(subscription.will.topic, subscription.will.payload.getBytes(), subscription.will.qos, true);
            }

            doConnectTask(conOpt, subscription);

        } catch (Exception e) {
            e.printStackTrace();
            isConnecting = false;
            scheduleNextPing();
        }
    }

    /**
     * Connects on a background Task. On success it broadcasts MQTT_CONNECTED, installs the
     * callback that handles connection loss and arrivals, publishes presence, clears isConnecting,
     * requests subscriptions and arms the ping alarm. Both failure routes clear isConnecting and
     * arm the alarm; only a thrown exception also clears subscribedTopics.
     */
    private void doConnectTask(final MqttConnectOptions options, final Subscription subscription) {
        Task.callInBackground(new Callable<Task<Void>>() {
            @Override
            public Task<Void> call() throws Exception {
                try {
                    mqttClient.connect(options, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {                            
                            sendMessage(MQTT_CONNECTED, null, null, null);                            
                            mqttClient.setCallback(new MqttEventCallback());                            
                            sendOnline();                            
                            isConnecting = false;                            
                            subscribe(subscription);                            
                            scheduleNextPing();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            isConnecting = false;
                            scheduleNextPing();
                        }
                    });
                } catch (MqttException e) {
                    subscribedTopics.clear();                    
                    isConnecting = false;
                    e.printStackTrace();
                    scheduleNextPing();
                }
                return null;
            }
        });
    }

    /**
     * The presence payload, e.g. {"userId":…,"status":"online","clientId":…}, goes out through the
     * MQTT_SEND_ONLINE broadcast to the stored will topic, the same topic the will uses to report
     * the client gone.
     */
    private void sendOnline() {
        final JSONObject payloadObj = new JSONObject();
        try {                           
            payloadObj.put("userId", preferences.getUserId());
            payloadObj.put("status", "online");
            payloadObj.put("clientId", Util.getClientId(context));

            sendMessage(MQTT_SEND_ONLINE, preferences.getMqttWillTopic(), payloadObj.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a request for each topic not already recorded. The broadcast handler checks the
     * record again in the background before subscribing.
     */
    private void subscribe(Subscription subscription) {
        try {
            for (Subscription.SubscribeTopic subscribeTopic : subscription.topics) {
                if (mqttClient != null && !subscribedTopics.contains(subscribeTopic.topicName)) {
                    sendMessage(MQTT_SUBSCRIBE, subscribeTopic.topicName, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installed on the client only after a successful connect. deliveryComplete does nothing.
     */
    private class MqttEventCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "connectionLost");
            subscribedTopics.clear();
            final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            mWakeLock.acquire();
            if (isNetworkAvailable()) {
                tryFreshConnect(false);
            } else {
                sendMessage(MQTT_CONNECTION_LOST, null, null, null);
            }
            mWakeLock.release();
        }

        @Override
        @SuppressLint("NewApi")
        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
            final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            mWakeLock.acquire();
            final String content = new String(mqttMessage.getPayload());
            Log.d(TAG, "Message received: " + s + ", " + content);
            pushReceiveProcessingCenter.processPushMessage(content);
            sendMessage(MQTT_PUBLISH_ARRIVED, s, content, null);
            scheduleNextPing();
            mWakeLock.release();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
        }
    }

    /**
     * firstReceived lets the first broadcast after registration through even while connected.
     * After that, a change is acted on only while disconnected, starting a fresh subscription
     * fetch when a network is present.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {

        boolean firstReceived = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (firstReceived || !isConnected()) {
                PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
                mWakeLock.acquire();
                if (isNetworkAvailable()) {
                    tryFreshConnect(true);
                }
                mWakeLock.release();
                firstReceived = false;
            }
        }
    };

    /**
     * Runs on each ping alarm. If ping throws, the client is disconnected and a reconnect from the
     * cached subscription is tried. scheduleNextPing runs after both outcomes.
     */
    public class PingSender extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ping();
            } catch (MqttException e) {
                final String msg = "ping failed - MQTT exception";
                Log.e("mqtt", msg, e);
                try {
                    mqttClient.disconnect();
                } catch (MqttPersistenceException e1) {
                    Log.e("mqtt", "disconnect failed - persistence exception", e1);
                } catch (MqttException e1) {                    
                    e1.printStackTrace();
                }
                tryFreshConnect(false);
            }
            scheduleNextPing();
        }

        public void ping() throws MqttException {
            if (mqttClient != null) {
                // Publishes a single zero byte at QoS 1, not retained, to the will topic. With no
                // client it does nothing.
                mqttClient.publish(preferences.getMqttWillTopic(), new byte[1], 1, false, null, null);
            }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, and
     * AlarmManager.set replaces an alarm with a matching PendingIntent, so at most one ping is
     * pending. A call at 10:00:00 sets it for 10:20:00, and RTC_WAKEUP wakes the device to deliver
     * it.
     */
    private void scheduleNextPing() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(MQTT_PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        final Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, keepAliveSeconds);

        final AlarmManager aMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        aMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // To synchronize between the TordeRio app & the local app

    private SynchronizeChatServiceReceiver synchronizeChatServiceReceiver;

    /**
     * Coordinates copies of this service in different packages over four shared actions. A check
     * from another package gets a running reply. A running or main notice makes this instance hand
     * over its topics and stop, and a subscribe notice requests each received topic here.
     */
    private class SynchronizeChatServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.torderio.android.check.otherservices")) {
                if (intent.getStringExtra("packageName").equals(context.getPackageName())) {
                    Log.d(TAG, "ACTION_CHECK_OTHER_SERVICE_RUNNING from same application");
                } else {
                    Log.d(TAG, "request Check other services running");
                    // The incoming intent is reused for the reply: its action is swapped, and
                    // isRunning and this package name are added before it is broadcast again.
                    intent.setAction("com.torderio.android.services.running");
                    intent.putExtra("isRunning", true);
                    intent.putExtra("packageName", context.getPackageName());                  
                    sendBroadcast(intent);                   
                }
            } else if (intent.getAction().equalsIgnoreCase("com.torderio.android.services.running") || intent.getAction().equalsIgnoreCase("com.torderio.android.services.main") ) {
                Log.d(TAG, "send request subscribe");

                // The topic list goes into the broadcast first; then stop clears it and shuts this
                // service down.
                intent.setAction("com.torderio.android.services.subscribe");
                final Bundle bundle = new Bundle();
                bundle.putStringArrayList("subscribeTopics", subscribedTopics);
                intent.putExtras(bundle);
                sendBroadcast(intent);
                stop();
            } else if (intent.getAction().equalsIgnoreCase("com.torderio.android.services.subscribe")) {
                Bundle extras = intent.getExtras();
                ArrayList<String> topics = extras.getStringArrayList("subscribeTopics");
                if (topics != null) {
                    for (String topic : topics) {
                        // These requests carry arg2 "1", but the MQTT_SUBSCRIBE handler reads only
                        // arg1 and subscribes at QoS 1.
                        sendMessage(MQTT_SUBSCRIBE, topic, "1", null);
                    }
                }
            }
        }
    }
}
