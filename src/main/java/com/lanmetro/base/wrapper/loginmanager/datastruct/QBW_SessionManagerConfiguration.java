/*
 * A settings object for QBW_SessionManager, filled by its nested Builder. build copies the
 * builder's current context, authentication API, login listener and redirect flag into a new
 * configuration, whose getters only read them back. A builder can be reused: each build takes the
 * values the builder holds at that moment.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;

/**
 * How QBW_SessionManager signs in: the app's authentication API, the listener told about logins,
 * and whether an https redirect of the NAS is followed.
 */
public class QBW_SessionManagerConfiguration {

    private Context mContext = null;
    private QBW_AuthenticationAPI mAuthenticationAPI = null;
    private QBW_LoginStatusListener mLoginStatusListener = null;
    private boolean mSupportRedirect = false;

    /**
     * Values are copied, so later changes to the builder do not reach a configuration already
     * built.
     */
    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mLoginStatusListener = builder.mLoginStatusListener;
        mSupportRedirect = builder.mSupportRedirect;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthenticationAPI() {
        return mAuthenticationAPI;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {
        private Context mContext = null;
        private QBW_AuthenticationAPI mAuthenticationAPI = null;
        private QBW_LoginStatusListener mLoginStatusListener = null;
        /**
         * Stays false unless setSupportRedirect(true) is called, so a redirect is not followed by
         * default.
         */
        private boolean mSupportRedirect = false;

        /**
         * Prefers the application context, falls back to the given one when it has none, and stays
         * null for a null context.
         */
        public Builder(Context context) {
            mContext = context != null ? context.getApplicationContext() : null;
            if (mContext == null) {
                mContext = context;
            }
        }

        /**
         * Each setter returns this builder so calls can be chained before build.
         */
        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authenticationAPI) {
            mAuthenticationAPI = authenticationAPI;
            return this;
        }

        public Builder seLoginStatusListener(QBW_LoginStatusListener loginStatusListener) {
            mLoginStatusListener = loginStatusListener;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        /**
         * No field is checked, so a configuration can be built with a null API or listener.
         */
        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
