/*
 * Builds a new PhotoTalkDataSource, with the same application and dialog, each time the paging
 * library asks for one. It keeps the newest instance in a field and also publishes it through
 * LiveData for observers.
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class PhotoTalkDataSourceFactory extends DataSource.Factory {

    private MutableLiveData<PhotoTalkDataSource> mutableLiveData;
    private PhotoTalkDataSource talkDataSource;
    private Application mApplication = null;
    private Dialog mDialog = null;

    public PhotoTalkDataSourceFactory(Application application, Dialog dialog ) {
        this.mApplication = application;
        this.mDialog = dialog;
        mutableLiveData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource create() {

        talkDataSource = new PhotoTalkDataSource(mApplication, this.mDialog);
        // postValue delivers on the main thread later, so observers may see the new source after
        // create returns, while getTalkDataSource already returns it.
        mutableLiveData.postValue(talkDataSource);

        return talkDataSource;
    }

    /**
     * Null until create has run at least once.
     */
    public PhotoTalkDataSource getTalkDataSource() {
        return talkDataSource;
    }

    public MutableLiveData<PhotoTalkDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
