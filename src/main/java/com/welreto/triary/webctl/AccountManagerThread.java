/*
 * Runs one account operation off the calling thread. mType, inherited from WebServiceBaseThread,
 * selects which AccountManager call is made with the AccountObj given at construction. The reply,
 * which may be null, is then posted to mCallback as a Message whose what code names the operation.
 * Each run makes at most one request and sends at most one message; a type without a case sends
 * nothing.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.os.Message;

import com.welreto.triary.property.PropertyDefine;

import org.json.JSONObject;

public class AccountManagerThread extends WebServiceBaseThread {
    /**
     * Operation codes run from 3 to 9, each one more than the one before. The last three are also
     * passed on to AccountManager.updateUserInfo as its field selector, so their values must stay
     * distinct.
     */
    public static final int UPLOAD_AVATAR = 3;
    public static final int UPDATE_NICKNAME = UPLOAD_AVATAR + 1;
    public static final int UPDATE_SEXUALITY = UPDATE_NICKNAME +1;
    public static final int UPDATE_PASSWORD = UPDATE_SEXUALITY +1;
    public static final int UPDATE_CURRENT_CITY = UPDATE_PASSWORD + 1;
    public static final int UPDATE_HOMETOWN = UPDATE_CURRENT_CITY + 1;
    public static final int UPDATE_BIRTHDAY = UPDATE_HOMETOWN + 1;
    /**
     * Read by every case in run; it must already hold the session key and the field being changed.
     */
    private AccountObj mAcc = null;
    public AccountManagerThread(Context context, AccountObj acc) {
        super(context);
        mAcc = acc;
        setName("AccountManagerThread");
    }

    @Override
    public void run() {
        JSONObject retVal = null;
        switch(mType) {
            case UPLOAD_AVATAR:
                retVal = AccountManager.getInstance(mContext).uploadAvatarPhoto(mAcc);
                // obj carries the reply, or null when the request or parsing failed, so handlers
                // of every what code must check it before reading status.
                Message msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_UPLOAD_AVATAR;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_NICKNAME:
                retVal = AccountManager.getInstance(mContext).updateUserNickname(mAcc);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_NICKNAME;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_SEXUALITY:
                retVal = AccountManager.getInstance(mContext).updateUserSexuality(mAcc);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_SEXUALITY;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_PASSWORD:
                retVal = AccountManager.getInstance(mContext).updateUserPassword(mAcc);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_PASSWORD;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_CURRENT_CITY:
                // The thread's own constant doubles as the field selector, so the switch in
                // updateUserInfo and the cases here stay in step.
                retVal = AccountManager.getInstance(mContext).updateUserInfo(mAcc, UPDATE_CURRENT_CITY);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_CURRENT_CITY;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_HOMETOWN:
                retVal = AccountManager.getInstance(mContext).updateUserInfo(mAcc, UPDATE_HOMETOWN);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_HOMETOWN;
                mCallback.sendMessage(msg);
                break;
            case UPDATE_BIRTHDAY:
                retVal = AccountManager.getInstance(mContext).updateUserInfo(mAcc, UPDATE_BIRTHDAY);
                msg = new Message();
                msg.obj = retVal;
                msg.what = PropertyDefine.MSG_MODIFY_BIRTHDAY;
                mCallback.sendMessage(msg);
                break;
        }
    }
}
