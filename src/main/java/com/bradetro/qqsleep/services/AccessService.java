/*
 * Listens as an accessibility service for notification-state events, pulls the text out of each
 * notification and records it as a Message against the current sleep. onAccessibilityEvent passes
 * on only notification events from other packages, and only while BridgeService runs.
 * saveMessage4Sleep splits sender from content, drops empty text and repeats within 3 seconds,
 * sets the message type and calls checkPermitAndAddMessage. That method uses the permit
 * preferences and the PermitApp and PermitFrom lists to decide whether to save, whether to show a
 * toast and whether BridgeService is told to raise an alarm. Static fields hold the preferences
 * handle, the last message and lazily compiled patterns.
 */
package com.bradetro.qqsleep.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.MessageListHandler;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFrom;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessService extends AccessibilityService {
    static final String TAG = "AccessService";
    /**
     * Overwritten by each constructor call; getSelf returns it.
     */
    private static AccessService self;
    public static String SELF_PACKAGE_NAME = "";
    /**
     * Time of the last accepted or suppressed message. It bounds the 3-second duplicate window and
     * is also stored on PermitApp as the receive time.
     */
    private static long putTime = 0;
    /**
     * Last message text with all spaces removed, compared with the next message to drop
     * duplicates.
     */
    private static String prevMessage = "";
    /**
     * Loaded on first use by saveMessage4Sleep or checkPermitAndAddMessage, then reused.
     */
    private static PrefsData prefs = null;

    public static final String APP_NAME_NATEON = "Uxpp.UC";
    public static final String APP_NAME_FACEBOOK = "com.facebook.katana";
    public static final String APP_NAME_CYWORLD = "com.btb.minihompy";
    public static final String APP_NAME_KAKAOTALK = "com.kakao.talk";
    public static final String APP_NAME_LINE = "jp.naver.line.android";
    public static final String APP_NAME_ANDROID_APP_NOTI = "android.app.Notification";
    public static final String APP_NAME_MMS = "com.android.mms";
    public static final String APP_NAME_INCALLUI = "com.android.incallui";
    public static final String APP_NAME_PHONE = "com.android.phone";

    /**
     * Tried in this order to split sender from content. The first delimiter that yields two parts
     * wins, so an ASCII colon is preferred over the full-width colon and the newline.
     */
    static final String[] delimiters = {":", "：", "\n"};
    /**
     * Id of the text view in the platform's notification layout, where getTextFromNotification1
     * looks for the notification text.
     */
    static final int NOTIFICATION_TEXT_VIEW_ID = 16908358;
    /**
     * True from onStartCommand until onUnbind; while it is set, getSelf does not construct an
     * instance.
     */
    private static boolean started = false;

    /*
     * check string exist
     */
    static String[] fromList = {
            "^01(?:0|1[6-9])-(?:\\d{3}|\\d{4})-\\d{4}$", // Phone
             "^\\d{2,3}-\\d{3,4}-\\d{4}$", // Tel
             "^\\d{4}-\\d{4}$",
             "^[a-zA-Z0-9]+@[a-zA-Z0-9]+$",
             "^[_0-9a-zA-Z-]+@[0-9a-zA-Z-]+(.[_0-9a-zA-Z-]+)*$",
             "^[_0-9a-zA-Z가-힣]님이$"
    };

    /*
     * permit listened packet name
     */
    static String[] permitList = {
            "^com.android.vending$",//google store
            "^com.nate.[a-zA-Z0-9]",
            "^com.cyworld.[a-zA-Z0-9]",
            "^com.facebook.[a-zA-Z0-9]",
            "^com.twitter.[a-zA-Z0-9]",
            "^com.nhn.[a-zA-Z0-9]",
            "^net.daum.[a-zA-Z0-9]",
            "^com.skt.[a-zA-Z0-9]",
            "[\\p{Alnum}\\D].email"
    };

    /*
     * permit listened packet name && exist text
     */
    static String[] permitExistWhenTextList = {
            "^android$",
            "^com.android.[a-zA-Z0-9]",
            "^com.skt.skaf.l001mtm091"
    };
    /*
     * ignored listened packet name
     */
    static String[] ignoreList = {
            "^com.android.mms",
            "^com.android.phone",
            "com.bradetro.jingjing",
            "^com.lge.[a-zA-Z0-9]",
            "^com.samsung.[a-zA-Z0-9]",
            "^com.android.providers",
            "music",
            "music$",
            "com.macropinch.pearl",
            "weather$"
    };

    /*
     * only for removing text
     */
    static String[] removeTxtList = {
            "^com.hanaskcard.[a-zA-Z0-9]"
    };

    /*
     * sms application name
     */
    static String[] smsList = {
            "^com.android.mms",
            "^com.sec.mms",
            "^com.skt.rcs",
            "^com.google.android.talk"
    };

    static Pattern permitListPattern = null;
    /**
     * These patterns start null and are filled on the first call of the matching check method.
     * That method joins the list entries as (a)|(b)|... and compiles them case-insensitively: this
     * one by checkIgnoreAppName, removeTextListPattern by checkRemoveTextAppName, smsListPattern
     * by checkSmsAppName and fromListPattern by findFromText.
     */
    static Pattern permitExistWhenTextPattern = null;
    static Pattern ignoreListPattern = null;
    static Pattern removeTextListPattern = null;
    static Pattern smsListPattern = null;
    static Pattern fromListPattern = null;

    /**
     * Each construction overwrites self, so getSelf returns the most recent instance.
     */
    public AccessService() {
        self = this;
    }

    /**
     * Constructs an instance only when the service is not started and none exists. When started is
     * true, self is returned as it is, even if it is null.
     */
    public static AccessService getSelf() {
        if (!started && self == null) {
            new AccessService();
        }
        return self;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            int eventType = event.getEventType();
            if (AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED == eventType) { // only TYPE_NOTIFICATION_STATE_CHANGED
                // Notification-state events whose class name is not Notification are skipped.
                if (APP_NAME_ANDROID_APP_NOTI.equalsIgnoreCase((String) event
                        .getClassName())) {
                    // The app's own notifications are skipped. SELF_PACKAGE_NAME is empty until
                    // onServiceConnected sets it, so before then nothing is skipped here.
                    if (!SELF_PACKAGE_NAME.equals((String) event.getPackageName())) {
                        // Messages are collected only while BridgeService reports itself started.
                        if (BridgeService.isStarted()) {
                            saveMessage4Sleep(getApplicationContext(), getEventText(event), event.getPackageName().toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If building the first log line throws, the fallback logs the second exception
            // instead.
            try {
                Log.e(TAG, "onAccessibilityEvent::" + e.getMessage());
            } catch (Exception e1) {
                Log.e(TAG, "onAccessibilityEvent:::" + e1.toString());
            }
        }
    }

    /*
     * save message in sleep.
     *
     * @param msgAll - string
     *
     * @param pkgName - package name
     *
     * @return null - not saved
     *
     * not null - the message
     */
    @SuppressLint("NewApi")
    public static Message saveMessage4Sleep(Context context, String msgAll, String pkgName) {
        // Picks the target sleep. STATUS_SLEEPING is sleep-on, and then checkNeedSleepOn may supply
        // one; otherwise the monitoring sleep is used only if the monitoring checkbox is on.
        // Returns null when no sleep applies, for duplicates and for empty text.
        Sleep sleep;
        Message message = new Message();
        String[] msg = null;
        try {
            if (prefs == null) {
                prefs = PrefsData.getDB(context);
            }
            boolean monitoring = prefs.getBoolean(PrefsData.CHECKBOX_MONITORING);
            if (BridgeService.STATUS_SLEEPING != BridgeService.getCurrentSleepStatus()) {//not sleep-on status
                if (monitoring) {
                    sleep = SleepListHandler.getSleep4Monitoring();
                } else {
                    return null;
                }
            } else {// sleep-on status
                // When checkNeedSleepOn finds no sleep, the monitoring sleep is used, or null is
                // returned if monitoring is off.
                sleep = SleepListHandler.checkNeedSleepOn();
                if (sleep == null) {
                    if (monitoring) {
                        sleep = SleepListHandler.getSleep4Monitoring();
                    } else {
                        return null;
                    }
                }
            }
            /*
             * message contents
             */
            try {
                if (msgAll != null && !"".equals(msgAll)) {
                    String from;
                    // A sender found by findFromText takes priority over delimiter splitting. Its
                    // matched prefix is cut off, and the rest of the text becomes the content.
                    from = findFromText(msgAll);
                    if (from == null) {
                        // The outer loop runs once; its breaks only stop at the first delimiter
                        // that splits the text into two parts. If no delimiter splits it, msg
                        // holds the result for the last delimiter.
                        for (int j = 0; j < 1; j++) {
                            for (int i = 0; i < delimiters.length; i++) {
                                msg = Util.splitTwoPart(msgAll, delimiters[i]);
                                if (msg.length == 2) {
                                    break;
                                }
                            }
                            if (msg.length == 2) {
                                break;
                            }
                        }
                    } else {
                        msg = new String[2];
                        msg[0] = from;
                        msg[1] = msgAll.substring(from.length());
                    }
                    // For this package, generic unread-message notices are blanked to the sentinel
                    // so they are not saved. If msg has fewer than two parts, reading msg[1]
                    // throws and the catch below stores the whole text as content.
                    if (APP_NAME_NATEON.equalsIgnoreCase(pkgName)) {
                        if (msg[1].contains("새로운 메시지가 있습니다") || msg[1].contains("읽지 않은 메시지가 있습니다")) {
                            msgAll = Util.EMPTY_STRING;
                        }
                    }

                    // Two parts give a trimmed sender and content. Otherwise the whole text
                    // becomes the content, and the sender is later filled from the app label.
                    if (msg.length == 2) {
                        message.setMsgFrom(msg[0].trim());
                        message.setMsgContent(msg[1].trim());
                    } else {
                        message.setMsgContent(msgAll.trim());
                    }
                } else {
                    // The Util.EMPTY_STRING sentinel marks text that must not be saved. It still
                    // reaches the duplicate check and still updates prevMessage.
                    msgAll = Util.EMPTY_STRING;
                }
            } catch (Exception e) {
                // On any parsing error the raw text is kept as content without a sender.
                message.setMsgContent(msgAll);
            }

            // The comparison ignores spaces. Example: "a b" at 1000 ms, then "ab" at 3500 ms; 2500
            // is below 3000, so the second is dropped. Dropping also resets putTime, so repeats
            // that each arrive less than 3 s after the previous one keep being dropped.
            if ((prevMessage.equals(msgAll.replaceAll(" ", "")) && (System.currentTimeMillis() - putTime < 3000L))) {
                /*
                 * Ignore save list
                 */
                putTime = System.currentTimeMillis();
                message = null;
            } else {
                // Updated even for the empty sentinel, so the next text is compared with the
                // sentinel rather than with the message before it.
                prevMessage = msgAll.replaceAll(" ", "");
                if (Util.EMPTY_STRING.equals(msgAll)) {
                    message = null;
                } else {
                    putTime = System.currentTimeMillis();
                    message.setSleep(sleep);
                    message.setAppName(Util.getAppLabel(context, pkgName));
                    message.setAppPackageName(pkgName);
                    // In-call UI notifications are recorded as the phone app with TYPE_PHONE_CALL,
                    // MMS gets TYPE_SMS_NOTI and everything else TYPE_APP_NOTI. The SMS check below
                    // may still change the type to TYPE_SMS_NOTI.
                    if (APP_NAME_INCALLUI.equalsIgnoreCase(pkgName)) {
                        message.setAppPackageName(APP_NAME_PHONE);
                        message.setType(Message.TYPE_PHONE_CALL);
                    } else if (APP_NAME_MMS.equalsIgnoreCase(pkgName)) {
                        message.setType(Message.TYPE_SMS_NOTI);
                    } else {
                        message.setType(Message.TYPE_APP_NOTI);
                    }
                    // Recomputed because the in-call branch may have swapped the package to the
                    // phone app.
                    message.setAppName(Util.getAppLabel(context, message.getAppPackageName()));
                    message.setRcvTime(System.currentTimeMillis());
                    /* check & set from */
                    if (message.getMsgFrom() == null || "".equals(message.getMsgFrom())) {
                        message.setMsgFrom(message.getAppName());
                    }
                    message.setMsgAll(msgAll);
                    /* check & set sms */
                    boolean isSMS = false;
                    try {
                        // Telephony.Sms.getDefaultSmsPackage exists from API 19. On older
                        // platforms the call raises NoSuchMethodError, which is swallowed and
                        // leaves the message marked as not SMS.
                        String defaultSMS = Telephony.Sms.getDefaultSmsPackage(context);
                        if (message.getAppPackageName().equalsIgnoreCase(defaultSMS)) {
                            isSMS = true;
                            message.setType(Message.TYPE_SMS_NOTI);
                        }
                    } catch (NoSuchMethodError nsme) {
                    }
                    try {
                        // isSMS is set only by a match with the default SMS package, so an
                        // MMS-package message from a non-default app takes the app route. An SMS
                        // with a sender calls onHandleSmsIn with that sender. Other alarmed
                        // messages call onHandleAppIn with the package, which is the phone package
                        // for in-call notifications.
                        if (checkPermitAndAddMessage(context, sleep, pkgName, message)) {
                            if (isSMS && message.getMsgFrom() != null) {
                                BridgeService.getSelf().onHandleSmsIn(message.getMsgFrom());
                            } else {
                                BridgeService.getSelf().onHandleAppIn(message.getAppPackageName());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ex) {

        }
        // After an outer exception the partly filled message is still returned, not null. A
        // message that checkPermitAndAddMessage declined to save is returned as well.
        return message;
    }

    /**
     * Check permit and add save message
     *
     * @param context
     * @param sleep
     * @param pkgName
     * @param message
     * @return true - alarm is raised, false - no alarm
     */
    public static boolean checkPermitAndAddMessage(Context context, Sleep sleep, String pkgName, Message message) {
        if (prefs == null) {
            prefs = PrefsData.getDB(context);
        }
        // Read fresh on each call, so preference changes take effect on the next message.
        boolean app_permit_all = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALL);
        boolean app_permit_alarm = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM);
        boolean app_permit_from = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_FROM);
        try {
            /* check from permit */
            String from = message.getMsgFrom();

            // Looked up by package and by trimmed sender; either lookup may return null.
            PermitApp app = PermitAppListHandler.get(pkgName);
            PermitFrom aFrom = null;
            if (from != null) {
                aFrom = PermitFromListHandler.get(from.trim());
            }
            // Without permit-all, a message from an unknown app with an unknown sender stops here:
            // it is not saved, not added to the app list and raises no alarm.
            if (!app_permit_all && app == null && aFrom == null) {
                Util.showToastOnDebug(context, "onAccessibilityEvent(): App permit is on. Not exist in permit-list, skipped " + pkgName);
                return false;
            }
            Log.e(TAG, "app_permit_all:" + app_permit_all
                    + ", app_permit_alarm:" + app_permit_alarm
                    + ", app_permit_from:" + app_permit_from
                    + ", permitApp:" + (app == null ? "false" : "true")//
                    + ", permitFrom:" + (aFrom == null ? "false" : "true"));

            /* add save message */
            boolean saved = false;
            // A message is saved in any of these cases: the sleep is monitoring and the app is
            // unknown or has saving on; permit-all is on and the app is unknown; the known app has
            // saving on; or permit-alarm and permit-from are on and the sender permit is on.
            // Example: a known app with saving off, a non-monitoring sleep and no sender permit
            // gives no save.
            if (((sleep.getMonitoring() && (app == null || (app != null && app.getSaveOn())))
                    || (app_permit_all && app == null)//
                    || (app != null && app.getSaveOn())
                    || (app_permit_alarm//
                    && (app_permit_from && aFrom != null && aFrom.getOn())))) {
                MessageListHandler.add(message);
                saved = true;
            }
            /* add app list */
            if (app == null) {
                // Unknown apps are registered from this message's label and package. Without a
                // sender permit, the alarm is cleared for this first message.
                app = new PermitApp(message.getAppName(), message.getAppPackageName(), true, false);
                if (aFrom == null) {
                    app_permit_alarm = false;//not show alarm
                }
                PermitAppListHandler.add(app);//add to app
            }
            /* receive info */
            if (app != null) {
                // putTime was set by saveMessage4Sleep just before this call. The start time is
                // written only once, while it is still 0.
                app.setRcvLastTime(putTime);
                if (app.getRcvStartTime() == 0) {
                    app.setRcvStartTime(putTime);
                }
                app.setRcvCount(app.getRcvCount() + 1);
                PermitAppListHandler.set(app);
            }
            /* show alarm */
            if ((app_permit_all && (app == null || (app != null && !app.getAlarmOn()))//
                    && (!app_permit_from//
                    || (app_permit_from && (aFrom == null || (aFrom != null && !aFrom.getOn())))))//
                    || (!app_permit_all && (app == null || (app != null && !app.getAlarmOn()))//
                    && (!app_permit_from//
                    || (app_permit_from && (aFrom == null || (aFrom != null && !aFrom.getOn())))))) {
                // app alarm off and no enabled sender permit: no alarm
                app_permit_alarm = false;
            }
            // The toast shows when an alarm will be raised or the message was saved, and only if
            // the show preference is on.
            if ((app_permit_alarm || saved)//
                    && (prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_SHOW))) {
                QQToast.makeText(context, Util.getAppIcon(context, message.getAppPackageName()), message.getMsgAll(), Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "checkPermitAndAddMessage():6:" + app_permit_alarm);
        } catch (Exception e) {

        }
        // The return value decides whether saveMessage4Sleep notifies BridgeService. After an
        // exception, the flag is returned as it stood at that point, starting from the
        // permit-alarm preference.
        return app_permit_alarm;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand()");
        started = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        started = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // Replaces the service info at connect time. A null packageNames means events come
            // from every package, limited to notification-state events with generic feedback.
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.packageNames = null;
            info.flags = AccessibilityServiceInfo.DEFAULT;
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

            setServiceInfo(info);
            // Read by onAccessibilityEvent to skip this app's own notifications.
            SELF_PACKAGE_NAME = getApplicationContext().getPackageName();
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    private String getEventType(AccessibilityEvent event) {
        String eventType = "default";
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                eventType = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                eventType = "TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                eventType = "TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                eventType = "TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                eventType = "TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                eventType = "TYPE_VIEW_TEXT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                eventType = "TYPE_WINDOW_STATE_CHANGED";
                break;
        }
        return eventType;
    }

    /**
     * Joins the event's text parts. Only when they are all empty does it fall back to extracting
     * text from the attached Notification.
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return 0 == sb.length() ? getTextFromNotificationByAll((Notification) event.getParcelableData()) : sb.toString();
    }

    /**
     * find from
     *
     * @param data
     * @return
     */
    public static String findFromText(String data) {
        // Example: "010-1234-5678" matches the first entry as a whole, so the entire text is
        // returned as the sender. The result is null when no entry matches or when matching
        // throws, for example on null data.
        if (fromListPattern == null) {
            StringBuffer sbi = new StringBuffer();
            sbi.append("(" + fromList[0] + ")");
            for (int i = 1; i < fromList.length; i++) {
                sbi.append("|(" + fromList[i] + ")");
            }
            fromListPattern = Pattern.compile(sbi.toString(), Pattern.CASE_INSENSITIVE);
        }
        try {
            Matcher m = fromListPattern.matcher(data);
            if (m.find()) {
                // Every entry starts with ^, so a match can begin only at position 0, and the
                // sender is the prefix up to the match's end.
                return data.substring(0, m.toMatchResult().end());
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * permit listened packet name
     *
     * @param pkgName package name
     * @param text    string
     * @return true - permit, false - ignore
     */
    public static boolean permitOthersPackageList(String pkgName, String text) {
        // Checks only that the package name is non-empty; the text argument is not read.
        return (pkgName != null && !"".equals(pkgName)) ? true : false;
    }

    /*
     * check ignore name
     *
     * @param pkgName packagename
     */
    public static boolean checkIgnoreAppName(String pkgName) {
        // Returns true when the package matches permitExistWhenTextList, for example "android"
        // exactly, or a name starting with "com.android" and a further alphanumeric. A null name
        // throws.
        if (permitExistWhenTextPattern == null) {
            StringBuffer sbi = new StringBuffer();
            sbi.append("(" + permitExistWhenTextList[0] + ")");
            for (int i = 1; i < permitExistWhenTextList.length; i++) {
                sbi.append("|(" + permitExistWhenTextList[i] + ")");
            }
            permitExistWhenTextPattern = Pattern.compile(sbi.toString(), Pattern.CASE_INSENSITIVE);
        }
        Matcher m = permitExistWhenTextPattern.matcher(pkgName);
        return m.find() ? true : false;
    }

    /**
     * check remove text
     *
     * @param pkgName
     * @return
     */
    public static boolean checkRemoveTextAppName(String pkgName) {
        if (removeTextListPattern == null) {
            StringBuffer sbi = new StringBuffer();
            sbi.append("(" + removeTxtList[0] + ")");
            for (int i = 1; i < removeTxtList.length; i++) {
                sbi.append("|(" + removeTxtList[i] + ")");
            }
            removeTextListPattern = Pattern.compile(sbi.toString(), Pattern.CASE_INSENSITIVE);
        }
        // Uses find() with a pattern anchored only at the start, so longer names that begin with
        // the listed prefix also match.
        Matcher m = removeTextListPattern.matcher(pkgName);
        return m.find() ? true : false;
    }

    public static boolean checkSmsAppName(String pkgName) {
        if (smsListPattern == null) {
            StringBuffer sbi = new StringBuffer();
            sbi.append("(" + smsList[0] + ")");
            for (int i = 1; i < smsList.length; i++) {
                sbi.append("|(" + smsList[i] + ")");
            }
            smsListPattern = Pattern.compile(sbi.toString(), Pattern.CASE_INSENSITIVE);
        }
        // Each entry is anchored only at the start, so any package name beginning with a listed
        // prefix counts as an SMS app.
        Matcher m = smsListPattern.matcher(pkgName);
        return m.find() ? true : false;
    }

    @SuppressLint("UseSparseArrays")
    public static String getTextFromNotification1(Notification notification) {
        String returnedText = null;
        try {
            RemoteViews views = notification.contentView;
            Class<? extends RemoteViews> secretClass = views.getClass();
            Map<Integer, String> text = new HashMap<>();
            Log.e(TAG, "getTextFromNotification():" + "1");
            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                if (!outerFields[i].getName().equals("mActions"))
                    continue;

                outerFields[i].setAccessible(true);
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
                for (Object action : actions) {
                    Field[] innerFields = action.getClass().getDeclaredFields();
                    Object value = null;
                    Integer type = null;
                    Integer viewId = null;
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        } else if (field.getName().equals("viewId")) {
                            viewId = field.getInt(action);
                        }
                    }
                    // When several such actions target the same view, the later one replaces the
                    // earlier in the map.
                    if (type != null && (type == 9 || type == 10)) {
                        text.put(viewId, value.toString());

                    }
                }
                returnedText = text.get(NOTIFICATION_TEXT_VIEW_ID);
            }
            return returnedText;
        } catch (Exception e) {
            // Fail silently and return null
            returnedText = null;
        }
        return returnedText;
    }

    /**
     * Makes the same reflective walk but ignores view ids. It joins the first two values whose
     * type field is 9 or 10 with a newline and then stops. Example: "Kim" then "hello" give
     * "Kim\nhello", which the newline delimiter can later split. On failure or no match it returns
     * an empty string, not null.
     */
    public static String getTextFromNotification2(Notification notification) {
        String returnedText = "";
        try {
            RemoteViews views = notification.contentView;
            Class<? extends RemoteViews> secretClass = views.getClass();
            StringBuffer sb = new StringBuffer();
            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                if (!outerFields[i].getName().equals("mActions"))
                    continue;

                outerFields[i].setAccessible(true);
                int count = 0;
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
                for (Object action : actions) {
                    Field[] innerFields = action.getClass().getDeclaredFields();
                    Object value = null;
                    Integer type = null;
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    if (type != null && (type == 9 || type == 10)) {
                        // When count reaches 2, a newline goes in before the second value and the
                        // loop then breaks.
                        if (2 == ++count) {
                            sb.append("\n");
                        }
                        sb.append(value.toString());
                        if (2 == count) {
                            break;
                        }
                    }
                }
            }
            if (sb.length() > 0) {
                returnedText = sb.toString();
            }
        } catch (Exception e) {
            // Fail silently and return empty text
        }
        return returnedText;
    }

    /**
     * extra method
     *
     * @param notification
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    public static String getTextFromNotification3(Notification notification) {
        // Builds "title:text" from the notification extras. Example: title "Kim" and text "hello"
        // give "Kim:hello", which the ASCII-colon delimiter splits first. An empty title adds no
        // colon. If EXTRA_TEXT is missing, toString throws, and the catch leaves the result empty
        // even when a title was appended.
        String returnedText = "";
        try {
            StringBuffer sb = new StringBuffer();
            Bundle extras = notification.extras;
            sb.append(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(extras.getCharSequence(Notification.EXTRA_TEXT)
                    .toString());
            if (sb.length() > 0) {
                returnedText = sb.toString();
            }
        } catch (Exception e) {
            // Fail silently and return empty text
        }
        return returnedText;
    }

    /**
     * Tries the extras first, then the view-id reflection, then the two-value reflection, and
     * keeps the first non-empty result. The result is never null, because the last step returns an
     * empty string when it finds nothing.
     */
    public static String getTextFromNotificationByAll(Notification noti) {
        String s = getTextFromNotification3(noti);
        if (s == null || "".equals(s)) {
            s = getTextFromNotification1(noti);
            if (s == null || "".equals(s)) {
                s = getTextFromNotification2(noti);
            }
        }

        return s;
    }
}
