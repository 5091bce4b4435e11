/*
 * Builds a LiveData PagedList of photo talk rows from a PhotoTalkDataSourceFactory, with
 * placeholders off and every size taken from PhotoTalkDataSource.PAGE_SIZE. refresh invalidates
 * the factory's current data source so the list reloads from its first page. The nested factory
 * lets ViewModelProvider pass the Application and Dialog into the constructor.
 */
package com.weldeno.talk.viewmodel;

import android.app.Application;
import android.app.Dialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.weldeno.talk.viewdatasource.PhotoTalkDataSource;
import com.weldeno.talk.viewdatasource.PhotoTalkDataSourceFactory;

import java.util.HashMap;

public class PhotoTalkViewModel extends ViewModel {
    private PhotoTalkDataSourceFactory talkDataSourceFactory;

    private Application mApplication;
    private Dialog mDialog;

    public LiveData<PagedList<HashMap>> talkPagedList;

    public PhotoTalkViewModel(Application application, Dialog dialog) {
        this.mApplication = application;
        this.mDialog = dialog;

        init();
    }

    private void init() {
        PhotoTalkDataSourceFactory dataSourceFactory = new PhotoTalkDataSourceFactory(mApplication, mDialog);
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(PhotoTalkDataSource.PAGE_SIZE)
                .setPageSize(PhotoTalkDataSource.PAGE_SIZE)
                .setPrefetchDistance(PhotoTalkDataSource.PAGE_SIZE)
                .build();

        talkPagedList = new LivePagedListBuilder(dataSourceFactory, config).build();
        // The factory is kept so that refresh can reach the data source it created most recently.
        this.talkDataSourceFactory = dataSourceFactory;
    }

    public void refresh() {
        // Any exception from reaching or invalidating the source is caught and ignored, so a
        // failed refresh leaves the list as it is.
        try {
            talkDataSourceFactory.getTalkDataSource().invalidate();
        } catch(Exception e) {

        }
    }

    public static class PhotoTalkViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private Application mApplication;
        private Dialog mDialog;
        public PhotoTalkViewModelFactory(Application application, Dialog dialog) {
            mApplication = application;
            mDialog = dialog;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Always returns a PhotoTalkViewModel, whatever modelClass names; the cast to T is
            // unchecked.
            return (T) new PhotoTalkViewModel(mApplication, mDialog);
        }
    }
}
