/*
 * Bundles the context, session and listener for a sync process, collected step by step through the
 * nested Builder.
 */
package com.zendavel.qsync.process;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Session;

public class SyncProcessConfiguration {
    Context context;
    QCL_Session session;
    SyncProcessListener processListener;

    /**
     * Reachable only through Builder.build(), which copies whatever the builder holds at that
     * moment.
     */
    private SyncProcessConfiguration(Builder builder) {
        context = builder.context;
        session = builder.session;
        processListener = builder.processListener;
    }

    static public class Builder {
        private Context context = null;
        private QCL_Session session = null;
        private SyncProcessListener processListener = null;

        /**
         * The context is given up front, while the session and listener stay null unless their
         * setters are called.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each setter returns the builder so calls can be chained.
         */
        public Builder setSession(QCL_Session session) {
            this.session = session;
            return this;
        }

        public Builder setSyncProcessListener(SyncProcessListener listener) {
            processListener = listener;
            return this;
        }

        public SyncProcessConfiguration build() {
            return new SyncProcessConfiguration(this);
        }
    }
}
