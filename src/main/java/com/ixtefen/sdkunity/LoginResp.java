/*
 * Converts a finished session and an optional exception into one LoginResp whose public fields
 * become the message sent to Unity. Session state and error code are always copied when a session
 * exists. Token fields are filled only for TOKEN_AVAILABLE with no exception, and the exception
 * fields are filled whenever an exception is present. If both a session and an exception are
 * given, the result carries the state plus exception details but no token.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.Session;

import android.util.Log;

import errors.RegistrationException;

//onSessionProcessed Helper
//This class's fields and naming can be processed as json object by UnityMessage (cf field name )
public class LoginResp{
    public int status;
    public int errCode;
    public int platform;
    public  String exceptionMessage;
    public  String exceptionStackTrace;
    public String extraMessage;

    public String openID;
    public String accessToken;
    public int originalPlatform;
    public int primaryPlatform;

    public static LoginResp OnSessionProcessed(Session session, Exception exception)
    {
        // Reports platform 0 as the fallback when the session has none.
        return OnSessionProcessed(session,exception, 0);
    }

    public static LoginResp OnSessionProcessed(Session session, Exception exception, int platform)
    {
        LoginResp retObj = new LoginResp();
        // The platform argument is kept only when the session is null or reports no platform, in
        // which case the session value overrides it.
        retObj.platform = platform; // by default

        if(session!=null)
        {
            retObj.status =  session.getState().getCode();
            retObj.errCode = session.getErrorCode();
            if (session.getPlatform() != null)
                retObj.platform =  session.getPlatform().getValue();
        }

        if (exception == null && session != null)
        {
            if(session.getState() == SessionState.TOKEN_AVAILABLE)
            {
                //Login Success
                retObj.openID = session.getOpenId();
                retObj.accessToken = session.getTokenHolder().getToken();
                if (session.getPlatform() != null)
                    retObj.platform = session.getPlatform().getValue();

                retObj.originalPlatform = session.getTokenHolder().getSource();
                retObj.primaryPlatform = session.getTokenHolder().getPrimaryPlatform();
            }
            //Login Fail
            else if (session.getState() == SessionState.CLOSED_WITH_ERROR || session
                .getState() == SessionState.CLOSED)
            {
                Log.e("[GarenaMSDK]","Login Fail");
            }
            else
            {
                Log.e("[GarenaMSDK]","Ignoring session status: " + session.getState().toString());
            }
        }
        else if (exception != null)
        {
            //Login Error
            retObj.exceptionMessage = exception.getMessage();

            // extraMessage is copied only from a RegistrationException, and only when it is
            // non-empty.
            if (exception instanceof RegistrationException) {
                RegistrationException registrationException = (RegistrationException) exception;
                String extraMessage = registrationException.getExtraMessage();
                if (extraMessage != null && extraMessage.length() > 0) {
                    retObj.extraMessage = extraMessage;
                }
            }

            StackTraceElement[] stElements = exception.getStackTrace();
            if (stElements != null && stElements.length > 0)
            {
                String[] ss = new String[stElements.length];
                for(int i=0; i < stElements.length; i++)
                    ss[i] = stElements[i].toString();
                // Frames are joined with newlines, so a trace of three frames becomes one string
                // with two line breaks.
                retObj.exceptionStackTrace = String.join("\n", ss);
            }
        }
        return  retObj;
    }


}
