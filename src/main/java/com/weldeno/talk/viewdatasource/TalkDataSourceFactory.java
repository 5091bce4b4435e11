/*
 * Creates TalkDataSource instances for the paging library and keeps the latest one, so a view
 * model can invalidate it. Each new source is also posted to mutableLiveData.
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class TalkDataSourceFactory extends DataSource.Factory {
    private TalkDataSource talkDataSource;
    private MutableLiveData<TalkDataSource> mutableLiveData;

    private Application mApplication = null;
    private Dialog mDialog;

    public TalkDataSourceFactory(Application application, Dialog dialog) {
        mApplication = application;
        mDialog = dialog;
        mutableLiveData = new MutableLiveData<TalkDataSource>();
    }

    @Override
    public DataSource create() {
        // Called again after each invalidation, so the field always points at the newest source.
        // It is null until the first call.
        talkDataSource = new TalkDataSource(mApplication, mDialog);
        mutableLiveData.postValue(talkDataSource);
        return talkDataSource;
    }

    public TalkDataSource getTalkDataSource() {
        return talkDataSource;
    }

    public MutableLiveData<TalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
