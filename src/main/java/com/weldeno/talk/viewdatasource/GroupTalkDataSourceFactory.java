/*
 * Supplies the Paging library with GroupTalkDataSource instances, all sharing one Application and
 * one progress dialog. The library calls create() again each time the current source is
 * invalidated. Each new source is stored and posted to a MutableLiveData, so observers always see
 * the latest instance. Until the first create(), getTalkDataSource returns null.
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class GroupTalkDataSourceFactory extends DataSource.Factory {
    private Application mApplication = null;
    private GroupTalkDataSource talkDataSource;
    private MutableLiveData<GroupTalkDataSource> mutableLiveData;

    private Dialog mDialog;

    public GroupTalkDataSourceFactory(Application application, Dialog progressDialog) {
        this.mApplication = application;
        this.mDialog = progressDialog;
        mutableLiveData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource create() {
        talkDataSource = new GroupTalkDataSource(mApplication, mDialog);
        mutableLiveData.postValue(talkDataSource);
        return talkDataSource;
    }

    public GroupTalkDataSource getTalkDataSource() {
        return talkDataSource;
    }

    public MutableLiveData<GroupTalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
