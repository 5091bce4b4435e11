/*
 * Builds a LiveData PagedList of group talk rows from a GroupTalkDataSourceFactory, with
 * placeholders off and every size taken from TalkDataSource.PAGE_SIZE. refresh invalidates the
 * factory's current data source so the list reloads from its first page. The nested factory lets
 * ViewModelProvider pass the Application and Dialog through.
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
import com.weldeno.talk.viewdatasource.GroupTalkDataSourceFactory;
import com.weldeno.talk.viewdatasource.TalkDataSource;

import java.util.HashMap;

public class GroupTalkViewModel extends ViewModel {
    private static final String DEBUG_TAG = "##GroupTalkViewModel";

    private GroupTalkDataSourceFactory talkDataSourceFactory;

    private Application mApplication;
    private Dialog mDialog;

    public LiveData<PagedList<HashMap>> talkPagedList;

    public GroupTalkViewModel(Application application, Dialog dialog) {
        this.mApplication = application;
        this.mDialog = dialog;

        init();
    }

    private void init() {
        DLog.d(DEBUG_TAG, "## GroupTalkViewModel");

        talkDataSourceFactory = new GroupTalkDataSourceFactory(mApplication, mDialog);
        // With PAGE_SIZE 20, the first load hints 20 rows, each later page is 20, and the next
        // page is requested once the user is within 20 rows of the end.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(TalkDataSource.PAGE_SIZE)
                .setPageSize(TalkDataSource.PAGE_SIZE)
                .setPrefetchDistance(TalkDataSource.PAGE_SIZE)
                .build();

        // The builder creates data sources through the factory; the first is made when the
        // LiveData gains an active observer.
        talkPagedList = new LivePagedListBuilder(talkDataSourceFactory, config).build();
    }

    /**
     * Invalidating makes LivePagedListBuilder ask the factory for a fresh data source and reload
     * from its initial page.
     */
    public void refresh() {
        talkDataSourceFactory.getTalkDataSource().invalidate();
    }

    public static class GroupTalkViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private Application mApplication;
        private Dialog mDialog;
        public GroupTalkViewModelFactory(Application application, Dialog dialog) {
            mApplication = application;
            mDialog = dialog;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Always returns a GroupTalkViewModel, whatever modelClass names; the cast to T is
            // unchecked.
            return (T) new GroupTalkViewModel(mApplication, mDialog);
        }
    }
}
