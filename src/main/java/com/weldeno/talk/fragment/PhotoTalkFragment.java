/*
 * Shows photo talk posts as a three-column grid fed by a paged list from PhotoTalkViewModel, which
 * is built through its factory with the application and a progress dialog. The view model's
 * talkPagedList is observed for the life of the view, and each new paged list is submitted to
 * PhotoTalkAdapter. Swipe-to-refresh, the two order tabs and qualifying activity results all end
 * in dataRefresh, which asks the view model to reload. The chosen order lives in the shared
 * application field photoSearchOrder, which the tabs write before each reload.
 */
package com.weldeno.talk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.PhotoTalkAdapter;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.viewmodel.PhotoTalkViewModel;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class PhotoTalkFragment extends Fragment implements View.OnClickListener {
    private static final String DEBUG_TAG = "##"+ PhotoTalkFragment.class.getSimpleName();

    /**
     * Static reference to the most recently created instance, overwritten each time onCreateView
     * runs.
     */
    public static Fragment mFragment;
    private Context mContext;
    private SuperApplication superApp = null;

    private RecyclerView rv;
    private PhotoTalkAdapter adapter = null;
    private PhotoTalkViewModel itemViewModel;

    private TextView photo_search_time;
    private TextView photo_search_good;
    private Dialog dialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_talk_list, container, false);
        DLog.d(DEBUG_TAG, "onCreateView");

        EventBus.getInstance().register(this);
        mContext = getActivity();
        mFragment = this;
        superApp = (SuperApplication) getActivity().getApplication();

        // Built before the factory because the view model receives it. ViewModelProviders only
        // calls the factory when no view model exists for this fragment yet; onDestroy releases
        // it, so a recreated fragment gets a new one with this dialog.
        dialog = new Dialog(mContext, R.style.NewDialog);
        // Inflated with a null parent because the dialog, not a view group, hosts the progress
        // layout.
        LayoutInflater mylayoutInflater= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = mylayoutInflater.inflate(R.layout.progress_circle, null);
        dialog.setContentView(dialogView);

        rv = view.findViewById(R.id.photo_rv);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        rv.setLayoutManager(layoutManager);
        // Item animations are turned off, so updates from submitList redraw without animating.
        rv.setItemAnimator(null);


        PhotoTalkViewModel.PhotoTalkViewModelFactory talkViewModelFactory = new PhotoTalkViewModel.PhotoTalkViewModelFactory(getActivity().getApplication(), dialog);
        itemViewModel= ViewModelProviders.of(this, talkViewModelFactory).get(PhotoTalkViewModel.class);

        adapter = new PhotoTalkAdapter(mContext, PhotoTalkFragment.this);
        // Observed with the view lifecycle owner, so the observer is removed when the view is
        // destroyed and a recreated view adds a fresh one instead of stacking observers.
        itemViewModel.talkPagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> pagedList) {
                DLog.d(DEBUG_TAG, "## pagedList : "+pagedList.size());
                adapter.submitList(pagedList);
            }
        });
        rv.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipeRefreshPhoto);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // 스와이프시 새로고침 이벤트 발생
                if (refreshLayout.isRefreshing())
                {
                    // The spinner is cleared right after the reload is requested, not when the new
                    // data arrives.
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : " + 1);
                }
            }
        });


        // Every new view resets the shared order to the time tab's value, so the check below
        // always takes its first branch here and the time tab starts highlighted.
        superApp.photoSearchOrder = "최신";

        photo_search_time = (TextView)view.findViewById(R.id.photo_search_time);
        photo_search_time.setOnClickListener(this);
        photo_search_good = (TextView)view.findViewById(R.id.photo_search_good);
        photo_search_good.setOnClickListener(this);

        DLog.d(DEBUG_TAG, "## photoSearchOrder : "+superApp.photoSearchOrder);
        DLog.d(DEBUG_TAG, "## photoSearchSex : "+superApp.photoSearchSex);

        if ("최신".equals(superApp.photoSearchOrder)) {
            // #FF5E00 marks the selected tab and black marks the other; onClick keeps the same
            // pairing.
            photo_search_time.setTextColor(Color.parseColor("#FF5E00"));
            photo_search_good.setTextColor(Color.parseColor("#000000"));
        } else {
            photo_search_time.setTextColor(Color.parseColor("#000000"));
            photo_search_good.setTextColor(Color.parseColor("#FF5E00"));
        }

        LinearLayout menu_ll = (LinearLayout)view.findViewById(R.id.menu_ll);
        // Returning true consumes touches that reach the menu layout itself, so they are not
        // passed on to views behind it.
        menu_ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each tab writes its order value to the shared application field, swaps the highlight
        // colours, and then reloads; the field is updated before the reload is requested.
        switch (v.getId()) {
            case R.id.photo_search_good:
                DLog.d(DEBUG_TAG, "#######photo_search_good");
                superApp.photoSearchOrder = "인기";
                photo_search_time.setTextColor(Color.parseColor("#000000"));
                photo_search_good.setTextColor(Color.parseColor("#FF5E00"));
                dataRefresh();
                break;
            case R.id.photo_search_time:
                DLog.d(DEBUG_TAG, "#######photo_search_time");
                superApp.photoSearchOrder = "최신";
                photo_search_time.setTextColor(Color.parseColor("#FF5E00"));
                photo_search_good.setTextColor(Color.parseColor("#000000"));
                dataRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Requires onCreateView to have run, since itemViewModel is assigned there; before that the
     * call fails with a null reference.
     */
    public void dataRefresh() {
        // 아이템 갱신 하기 위해 호출
        itemViewModel.refresh();
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        EventBus.getInstance().unregister(this);

        // Resets the shared photoSearchMode field to "ALL" whenever this view is torn down, before
        // the superclass call.
        superApp.photoSearchMode = "ALL";

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view model holds the dialog built on this activity: release it with the fragment.
        getViewModelStore().clear();
        super.onDestroy();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // Bus events are routed into onActivityResult, so results arriving either way go through
        // the same refresh rules.
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## PhotoTalkFragment onActivityResult() : "+requestCode+" / "+resultCode);

        // Only request codes 3000 and 2, and only with Activity.RESULT_OK, trigger a refresh.
        if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            dataRefresh();
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                dataRefresh();
            }
        }
    }
}
