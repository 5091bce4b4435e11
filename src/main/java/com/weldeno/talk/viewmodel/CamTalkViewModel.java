/*
 * Builds a LiveData PagedList of talk rows from a CamTalkDataSourceFactory, with placeholders off.
 * CamTalkDataSource.PAGE_SIZE sets the first load, the page size and the prefetch distance.
 * refresh invalidates the factory's current data source so the list reloads from its first page.
 * The nested factory lets ViewModelProvider pass the Application and Dialog into the constructor.
 */
package com.weldeno.talk.viewmodel;

import android.app.Application;
import android.app.Dialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.weldeno.talk.viewdatasource.CamTalkDataSource;
import com.weldeno.talk.viewdatasource.CamTalkDataSourceFactory;

import java.util.HashMap;

public class CamTalkViewModel extends ViewModel {
    private static final String DEBUG_TAG = "##CamTalkViewModel";

    private CamTalkDataSourceFactory talkDataSourceFactory;

    private Application mApplication;
    private Dialog mDialog;

    public LiveData<PagedList<HashMap>> talkPagedList;

    public CamTalkViewModel(Application application, Dialog dialog) {
        this.mApplication = application;
        this.mDialog = dialog;

        init();
    }

    private void init() {
        CamTalkDataSourceFactory dataSourceFactory = new CamTalkDataSourceFactory(mApplication, mDialog);
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(CamTalkDataSource.PAGE_SIZE)
                .setPageSize(CamTalkDataSource.PAGE_SIZE)
                .setPrefetchDistance(CamTalkDataSource.PAGE_SIZE)
                .build();

        // The factory is kept so that refresh can reach the data source it created most recently.
        talkPagedList = new LivePagedListBuilder(dataSourceFactory, config).build();
        this.talkDataSourceFactory = dataSourceFactory;
    }

    /**
     * Invalidating makes LivePagedListBuilder ask the factory for a new data source and run that
     * source's initial load.
     */
    public void refresh() {
        talkDataSourceFactory.getTalkDataSource().invalidate();
    }

    public static class CamTalkViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private Application mApplication;
        private Dialog mDialog;
        public CamTalkViewModelFactory(Application application, Dialog dialog) {
            mApplication = application;
            mDialog = dialog;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Always returns a CamTalkViewModel, whatever modelClass names; the cast to T is
            // unchecked.
            return (T) new CamTalkViewModel(mApplication, mDialog);
        }
    }
}
