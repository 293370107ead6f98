/*
 * Runs background jobs as enum constants on the engine's single-thread executor. Each constant is
 * one shared instance, so object and isAnonymous are shared fields: object must hold the Crash or
 * UInfo that a case casts before that case runs. USER_OPT_IN_OR_OUT caches the last anonymity
 * value it sent in isAnonymous, and UPDATE_USER and REMOVE_USER reset that cache to null so the
 * next opt status is always sent. INIT_APP registers or updates the device and stores the server
 * id; SYNC_ON_OPEN uploads stats, crashes and tickets. User records live in DataWrapper and are
 * mirrored in UInfoProcessor.allUInfo and UInfoProcessor.uInfo.
 */
package com.zoho.zanalytics;

import android.app.Application;

import org.json.JSONObject;

enum LPRunner implements Runnable{

    NON_FATAL,
    UPDATE_USER,
    REMOVE_USER,
    INIT_APP,
    USER_OPT_IN_OR_OUT,
    SYNC_ON_OPEN;

    /**
     * Payload for NON_FATAL (a Crash) and for UPDATE_USER and REMOVE_USER (a UInfo); any other
     * type makes the cast in run throw ClassCastException.
     */
    Object object;
    /**
     * Used only by USER_OPT_IN_OR_OUT; null means no status has been sent yet, so the next run
     * always sends one.
     */
    Boolean isAnonymous;

    @Override
    public void run() {
        switch (this){
            case NON_FATAL:
                DataWrapper.addNonFatal((Crash) object);
                break;

            case UPDATE_USER:
                UInfo tempUInfo = (UInfo) object;
                UInfo existingUInfo = DataWrapper.isUInfoExist(tempUInfo),currentUInfo;
                if(existingUInfo != null)
                {
                    // The incoming flags are copied onto the stored record, so the stored object,
                    // with its local id, stays the one in use.
                    existingUInfo.setAnonymous(tempUInfo.getAnonymous());
                    existingUInfo.setDontSend(tempUInfo.getDontSend());
                    existingUInfo.setSendCrash(tempUInfo.getSendCrash());
                    DataWrapper.switchUser(existingUInfo);
                    // A reference comparison: switching to a different user object clears the
                    // cached opt status so it is sent again.
                    if(existingUInfo != UInfoProcessor.uInfo){
                        USER_OPT_IN_OR_OUT.isAnonymous = null;
                    }
                    UInfoProcessor.uInfo = existingUInfo;
                    UInfoProcessor.isUserAvailable = true;
                    // The loop does not break, so it finds the last entry equal to tempUInfo; for
                    // [A, B, C] where B matches, the list becomes [A, C, existingUInfo].
                    int index = -1;
                    for(int i=0; i<UInfoProcessor.allUInfo.size();i++){
                        currentUInfo = UInfoProcessor.allUInfo.get(i);
                        if(tempUInfo.equals(currentUInfo)){
                            index = i;
                        }
                    }
                    if(index != -1)
                    {
                        UInfoProcessor.allUInfo.remove(index);
                        UInfoProcessor.allUInfo.add(existingUInfo);
                    }
                }
                else
                {
                    USER_OPT_IN_OR_OUT.isAnonymous = null;
                    // A new user is stored first, and the local id returned by the store is set on
                    // the object before switching to it.
                    long localId = DataWrapper.addUInfo(tempUInfo);
                    tempUInfo.setLocalId(localId);
                    DataWrapper.switchUser(tempUInfo);
                    UInfoProcessor.allUInfo.add(tempUInfo);
                    // The user becomes current only if marked current; otherwise the check below
                    // reads the previous current user.
                    if(tempUInfo.isCurrent())
                    {
                        UInfoProcessor.uInfo = tempUInfo;
                        UInfoProcessor.isUserAvailable = true;
                    }
                    // A user with no jpId is registered with the server only when its email passes
                    // the "mam" validation rule.
                    if((UInfoProcessor.uInfo.getJpId() == null || UInfoProcessor.uInfo.getJpId().isEmpty()))
                    {
                        if(Validator.INSTANCE.validate("mam",UInfoProcessor.uInfo.getEmailId())) {
                            UserUtils.addUser(UInfoProcessor.uInfo);
                        }
                    }
                    // The engine is brought in line with ZAnalytics.isEnabled, calling setEnabled
                    // only when status differs, so the scheduler is not started or stopped twice.
                    if(ZAnalytics.isEnabled())
                    {
                        if(Singleton.engine != null)
                        {
                            if(!Singleton.engine.status)
                            {
                                Singleton.engine.setEnabled((Application) Utils.getContext(),true);
                            }
                        }
                    }
                    else
                    {
                        if(Singleton.engine != null)
                        {
                            if(Singleton.engine.status)
                            {
                                Singleton.engine.setEnabled((Application) Utils.getContext(),false);
                            }
                        }
                    }
                }
                break;

            case USER_OPT_IN_OR_OUT:
                // The != operator compares references; it acts as a value check because
                // Boolean.valueOf returns the shared TRUE or FALSE, and in this enum isAnonymous
                // is only assigned from valueOf or null.
                if(isAnonymous != Boolean.valueOf(UInfoProcessor.getUInfo().getAnonymous()))
                {
                    isAnonymous = Boolean.valueOf(UInfoProcessor.getUInfo().getAnonymous());
                    DataWrapper.setAnonymity(UInfoProcessor.getUInfo().getEmailId(), UInfoProcessor.getUInfo().getAnonymous());
                    UserUtils.updateUserOptStatus(UInfoProcessor.getUInfo());
                }
                break;

            case REMOVE_USER:
                USER_OPT_IN_OR_OUT.isAnonymous = null;
                // Stats are backed up before the user record is removed from storage.
                UInfoProcessor.backupStats();
                UInfo uInfo = (UInfo) object;
                DataWrapper.removeUser(uInfo.getEmailId());
                String synced = DataWrapper.getSyncedStatus(uInfo.getEmailId());
                // A user with no jpId is added through UserUtils.addUser before the removal calls
                // below.
                if (uInfo.getJpId() == null || uInfo.getJpId().isEmpty()) {
                    UserUtils.addUser(uInfo);
                }
                // When synced is "false" and the user sends data or crashes, the opt status is
                // pushed first and removal happens only if that push returns true; every other
                // case, including a null synced value, removes directly. For example, synced
                // "false", dontSend "true" and sendCrash "false" removes directly.
                if ((synced != null) && (synced.equals("false"))) {
                    if (uInfo.getDontSend().equals("false") || uInfo.getSendCrash().equals("true")) {
                        if (UserUtils.updateUserOptStatus(uInfo)) {
                            UserUtils.removeUser(uInfo);
                        }
                    } else {
                        UserUtils.removeUser(uInfo);
                    }
                } else {
                    UserUtils.removeUser(uInfo);
                }
                break;

            case INIT_APP:
                try
                {
                    // The device id and current user are set up before the jpId check reads
                    // DInfoProcessor.dInfoObj.
                    DInfoProcessor.getDInfoId();
                    UInfoProcessor.setUInfoOnInit();
                    if ((DInfoProcessor.dInfoObj.getJpId() == null || DInfoProcessor.dInfoObj.getJpId().equals(""))) {
                        if (Validator.INSTANCE.validate("deviceBody", DInfoProcessor.getDInfoJson().toString())) {
                            String response = null;
                            // More than one stored device info record means the device is updated
                            // rather than registered; for example, a count of 2 calls
                            // updateDevice.
                            if (DInfoProcessor.totalDeviceInfoCount > 1)
                            {
                                response = ApiEngine.INSTANCE.updateDevice();
                            }
                            else
                            {
                                response = ApiEngine.INSTANCE.registerDevice();
                            }
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                // On success the "data" value is saved in storage, keyed by device
                                // id, and on dInfoObj, so the next launch skips this block.
                                if (Validator.INSTANCE.isSuccessfulResponse(jsonObject)) {
                                    String jpId = jsonObject.getString("data");
                                    DataWrapper.updateJpId("" + DInfoProcessor.getDInfoId(),jpId);
                                    DInfoProcessor.dInfoObj.setJpId(jpId);
                                }
                            }
                        }
                    }
                    // Disabling comes after the registration step, so the device id is still
                    // obtained when analytics is off.
                    if (!ZAnalytics.isEnabled()) {
                        ZAnalytics.disable((Application) Utils.getContext());
                    }
                }
                catch (Exception e)
                {
                    // The exception is logged and swallowed, so the executor goes on to
                    // SYNC_ON_OPEN.
                    Utils.printErrorLog(e);
                }
                break;

            case SYNC_ON_OPEN:
                try
                {
                    // Stats upload only when analytics is enabled, and crashes only when crash
                    // reporting is also on for the current user.
                    if(ZAnalytics.isEnabled()) {
                        SyncManager.syncUserStats();
                        if (ZAnalytics.getCrashReportingStatusForCurrentUser()) {
                            SyncManager.syncPersistedCrashes();
                        }
                    }
                }
                catch (Exception e)
                {
                    Utils.printErrorLog(e);
                }
                // Tickets sync outside the try and regardless of the enabled state; an exception
                // here is not caught in run and ends up in the task's Future.
                SyncManager.syncPersistedTickets();
                break;


        }

    }
}
