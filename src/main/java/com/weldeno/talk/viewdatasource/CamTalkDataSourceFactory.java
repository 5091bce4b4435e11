/*
 * Supplies the Paging library with CamTalkDataSource instances, each built with the same
 * Application and progress dialog. The library calls create() again whenever the current source is
 * invalidated. Each call stores the new source and posts it to a MutableLiveData, so observers can
 * reach the live instance. getTalkDataSource returns null until the first create().
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class CamTalkDataSourceFactory extends DataSource.Factory {
    private Application mApplication = null;
    private CamTalkDataSource talkDataSource;
    private MutableLiveData<CamTalkDataSource> mutableLiveData;
    private Dialog mDialog = null;

    public CamTalkDataSourceFactory(Application application, Dialog progressDialog) {
        this.mApplication = application;
        this.mDialog = progressDialog;
        mutableLiveData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource create() {
        talkDataSource = new CamTalkDataSource(mApplication, this.mDialog);
        mutableLiveData.postValue(talkDataSource);
        return talkDataSource;
    }

    public CamTalkDataSource getTalkDataSource() {
        return talkDataSource;
    }

    public MutableLiveData<CamTalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
