/*
 * Builds a LiveData PagedList of talk rows from TalkDataSourceFactory, with placeholders off and
 * every size set to TalkDataSource.PAGE_SIZE. refresh invalidates the factory's newest
 * TalkDataSource, so the builder makes a new one that reloads from FIRST_PAGE. The nested factory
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

import com.weldeno.talk.util.DLog;
import com.weldeno.talk.viewdatasource.TalkDataSource;
import com.weldeno.talk.viewdatasource.TalkDataSourceFactory;

import java.util.HashMap;

public class TalkViewModel extends ViewModel {
    private static final String DEBUG_TAG = "##TalkViewModel";

    private TalkDataSourceFactory talkDataSourceFactory;

    private Application mApplication;
    private Dialog mDialog;

    public LiveData<PagedList<HashMap>> talkPagedList;

    public TalkViewModel(Application application, Dialog dialog) {
        this.mApplication = application;
        this.mDialog = dialog;

        init();
    }

    private void init() {
        DLog.d(DEBUG_TAG, "## TalkViewModel");

        talkDataSourceFactory = new TalkDataSourceFactory(mApplication, mDialog);
        // With PAGE_SIZE 20, the first load hints 20 rows, each page is 20, and the next page is
        // requested once the user is within 20 rows of the end.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(TalkDataSource.PAGE_SIZE)
                .setPageSize(TalkDataSource.PAGE_SIZE)
                .setPrefetchDistance(TalkDataSource.PAGE_SIZE)
                .build();

        talkPagedList = new LivePagedListBuilder(talkDataSourceFactory, config).build();
    }

    public void refresh() {
        // getTalkDataSource is null until the factory's create() runs, which happens once the list
        // has an active observer. An early refresh therefore throws, and the catch turns that into
        // doing nothing.
        try {
            talkDataSourceFactory.getTalkDataSource().invalidate();
        } catch(Exception e) {

        }
    }

    public static class TalkViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private Application mApplication;
        private Dialog mDialog;
        public TalkViewModelFactory(Application application, Dialog dialog) {
            mApplication = application;
            mDialog = dialog;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Always returns a TalkViewModel, whatever modelClass names; the cast to T is
            // unchecked.
            return (T) new TalkViewModel(mApplication, mDialog);
        }
    }
}
