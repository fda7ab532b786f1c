/*
 * Shows the saved recording history as a newest-first list read from the LitePal History table.
 * Whenever the fragment resumes or its hidden state changes, the table is queried by descending id
 * and handed to the inner adapter, and showNoneOfItemTips swaps between the list and an
 * empty-state frame. The adapter binds name, duration, date and thumbnail for each row. A tap
 * opens VideoPlayerActivity when the video file exists, or offers to drop the stale record. A long
 * press offers deleting the record alone or together with its file. Every deletion removes the
 * database row, then the thumbnail file, then the adapter entry.
 */
package com.lansanix.tools.screcord.frg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansanix.common.da.DyStar;
import com.lansanix.tools.screcord.BaseApplication;
import com.lansanix.tools.screcord.Model.History;
import com.lansanix.tools.screcord.R;
import com.lansanix.tools.screcord.VideoPlayerActivity;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

/**
 * 历史记录Fragment
 */
public class HistoryFragment extends Fragment {
    private static final String TAG = "HistoryActivity";
    private Toolbar history_tb;
    private RecyclerView history_rv;
    /**
     * Created with the fragment and kept across view recreations; its list stays null until the
     * first reload, which getItemCount treats as zero rows.
     */
    private RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter();
    Context mContext;
    private FrameLayout history_none_fl;
    /**
     * The application instance, rather than the host activity, is the context used for the layout
     * manager, the player intent and the toasts.
     */
    public HistoryFragment(){
        mContext = BaseApplication.getInstance();
    }





    private void initView(View view){

        history_tb = view.findViewById(R.id.history_tb);

        history_rv = view.findViewById(R.id.history_rv);
        history_rv.setLayoutManager(new LinearLayoutManager(mContext));
        history_rv.setAdapter(recyclerViewAdapter);
        history_none_fl = view.findViewById(R.id.history_none_fl);

        // The banner goes into fra_his_bls_ll only when isad() is true; the code passed to loadAd
        // is read with gother("bann_code").
        if (DyStar.get().isad()){
            ViewGroup bannerContainer = view.findViewById(R.id.fra_his_bls_ll);
            DyStar.get().getCsjBls().loadAd(getActivity(),bannerContainer,DyStar.get().gother("bann_code"),600,120);
        }

    }

    private void fullScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 在这里处理 Fragment 显示和隐藏的事件
        try {
            // Runs on both hiding and showing, so the list is re-read whichever way the flag
            // turns; ordering by id desc puts the most recently stored records first.
            List<History> histories = LitePal.order("id desc").find(History.class);
            recyclerViewAdapter.setData(histories);
            recyclerViewAdapter.notifyDataSetChanged();
            // A null or empty result shows the empty-state frame instead of the list; any
            // exception from the query is only logged, leaving the previous rows in place.
            showNoneOfItemTips(histories == null || histories.size() <= 0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "历史记录初始化数据时出错");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Same reload as onHiddenChanged, so coming back from the player or another activity
            // shows the table as it now stands.
            List<History> histories = LitePal.order("id desc").find(History.class);
            recyclerViewAdapter.setData(histories);
            recyclerViewAdapter.notifyDataSetChanged();
            showNoneOfItemTips(histories == null || histories.size() <= 0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "历史记录初始化数据时出错");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 在这里初始化 Fragment 的布局
        View view = inflater.inflate(R.layout.fragment_history,container,false);
        // initView has to run here because it looks up history_rv and history_none_fl, which
        // showNoneOfItemTips later toggles.
        initView(view);
        return view;
    }





    private void showNoneOfItemTips(final boolean show) {
        // Posted to the activity's UI thread so visibility can be switched from any caller;
        // afterwards exactly one of the empty frame and the list is visible.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    history_none_fl.setVisibility(View.VISIBLE);
                    history_rv.setVisibility(View.GONE);
                } else {
                    history_none_fl.setVisibility(View.GONE);
                    history_rv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * RecyclerView的适配器
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * Holds the very list passed to setData, not a copy; removeItem mutates it in place.
         */
        private List<History> historyList;

        public RecyclerViewAdapter() {
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_history, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // 绑定data
            holder.history_filename_tv.setText(historyList.get(position).getName());
            // Each row reads the History at the bound position for its name, minutes and formatted
            // date.
            holder.history_duration_tv.setText(formatDuration(historyList.get(position).getDuration()));
            holder.history_date_tv.setText(formatDate(historyList.get(position).getDate()));
            try {
                // Any exception while building the thumbnail URI, such as a null path making new
                // File throw, is printed, and the view keeps whatever image it already had.
                holder.history_review_iv.setImageURI(Uri.fromFile(new File(historyList.get(position).getThumbnail())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 绑定onClickListener
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player opens only if the video file is still on disk; its name and path
                    // go to VideoPlayerActivity as the fileName and filePath extras. A missing
                    // file leads instead to an offer to delete the stale record.
                    if (new File(historyList.get(position).getPath()).exists()) {
                        Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("fileName", historyList.get(position).getName());
                        bundle.putString("filePath", historyList.get(position).getPath());
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("视频文件不存在\n是否删除该记录?");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The id and thumbnail path are read before removeItem, because
                                // removing the entry shifts every later item down one position.
                                LitePal.delete(History.class, historyList.get(position).getId());
                                // 删除缩小图
                                deleteFile(historyList.get(position).getThumbnail());
                                removeItem(position);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press offers three choices: delete only the record and thumbnail,
                    // delete them together with the video file, or cancel.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("删除该记录?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LitePal.delete(History.class, historyList.get(position).getId());
                            // 删除缩小图
                            deleteFile(historyList.get(position).getThumbnail());
                            removeItem(position);
                        }
                    });
                    builder.setNeutralButton("和文件一起", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The record is deleted only with its file, so on a failure the row
                            // and the record both stay.
                            // 删除文件
                            if (deleteFile(historyList.get(position).getPath())) {
                                LitePal.delete(History.class, historyList.get(position).getId());
                                // 删除缩小图
                                deleteFile(historyList.get(position).getThumbnail());
                                removeItem(position);
                                Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    return true;
                }
            });
        }

        /**
         * 根据文件路径删除该文件
         *
         * @param path 路径
         * @return true表示删除成功, false表示未删除
         */
        private boolean deleteFile(String path) {
            try {
                // 根据path获取File对象
                File file = new File(path);
                // A file that is already gone counts as not deleted, so the neutral button reports
                // failure and keeps the record when the video no longer exists; exceptions also
                // yield false.
                if (!file.exists()) {
                    return false;
                }
                // 删除该文件
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * 移除列表中指定下标位置的记录
         *
         * @param position 下标
         */
        public void removeItem(int position) {
            // Shrinks the list, then refreshes the rows; the range change from position to the end
            // makes the rows below rebind, renewing the positions their listeners captured.
            historyList.remove(position);
            notifyDataSetChanged();
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, historyList.size());
            // When the last record goes, the empty-state frame replaces the list.
            if (historyList.size() <= 0) {
                showNoneOfItemTips(true);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until setData has been called, since historyList starts null.
            return historyList == null ? 0 : historyList.size();
        }

        public void setData(List<History> historyList) {
            // Replaces the list reference wholesale; a null list is accepted and yields zero rows.
            this.historyList = historyList;
            notifyDataSetChanged();  // 刷新UI
        }

        /**
         * 转换日期格式
         *
         * @param date 传入字符串
         * @return 转换后的字符串日期
         */
        private String formatDate(String date) {
            StringBuilder stringBuilder = new StringBuilder();
            if (date == null || date.isEmpty()) {
                return "";
            }
            // Expects six dash-separated fields and keeps the first five: for example
            // "a-b-c-d-e-f" becomes "a-b-c d:e", dropping the sixth. Any other field count gives
            // an empty string, as does null or empty input.
            String[] arr = date.split("-");
            if (arr.length == 6) {
                stringBuilder.append(arr[0]).append("-").append(arr[1])
                        .append("-").append(arr[2]).append(" ").append(arr[3])
                        .append(":").append(arr[4]);
                return stringBuilder.toString();
            }
            return "";
        }

        /**
         * 将秒数转换为分钟字符串
         *
         * @param seconds 秒数
         * @return 分钟字符串, 不足1分钟按1分钟计
         */
        private String formatDuration(int seconds) {
            // Integer division truncates to whole minutes, and anything under one shows as 1: 59 s
            // gives 0 and so "1 分钟", while 150 s gives "2 分钟". Zero or negative seconds also show
            // 1.
            int m = seconds / 60;
            if (m <= 0) {
                return "1 分钟";
            }
            return m + " 分钟";
        }

        /**
         * Caches the row root and its four child views once per inflated row, so binding does not
         * search the layout again.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView history_review_iv;
            TextView history_filename_tv;
            TextView history_date_tv;
            TextView history_duration_tv;

            public ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                history_review_iv = itemView.findViewById(R.id.history_review_iv);
                history_filename_tv = itemView.findViewById(R.id.history_filename_tv);
                history_date_tv = itemView.findViewById(R.id.history_date_tv);
                history_duration_tv = itemView.findViewById(R.id.history_duration_tv);
            }
        }
    }


}
