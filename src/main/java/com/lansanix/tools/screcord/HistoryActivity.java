/*
 * Shows the saved History records from LitePal, newest first, in a RecyclerView, one row per
 * recording with thumbnail, name, start time and length in minutes. onCreate inflates the layout,
 * lets it draw under a transparent status bar, then initView attaches the adapter and loads the
 * rows. Tapping a row opens VideoPlayerActivity with that recording's name and path in the extras.
 * The rows are the ones RecordService writes when a recording stops, so the date and duration
 * formats here follow what that service stores.
 */
package com.lansanix.tools.screcord;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansanix.tools.screcord.Model.History;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

@Deprecated
public class HistoryActivity extends AppCompatActivity {

    private static final String TAG = "HistoryActivity";
    private Toolbar history_tb;
    private RecyclerView history_rv;
    private RecyclerViewAdapter recyclerViewAdapter;

    /**
     * Holds the list it was last given; until setData runs the list is null and getItemCount
     * reports zero rows.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>{
        List<History> historyList;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view =layoutInflater.inflate(R.layout.item_recyclerview_history,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each bind reads the History at this position afresh, so rows always reflect the
            // current list reference.
            holder.history_filename_tv.setText(historyList.get(position).getName());
            holder.history_duration_tv.setText(formatDuration(historyList.get(position).getDuration()));
            holder.history_date_tv.setText(formatDate(historyList.get(position).getDate()));
            // A null thumbnail path makes the File constructor throw; the error is only printed,
            // and the recycled ImageView keeps whatever image it showed before.
            try {
                Uri uri = Uri.fromFile(new File(historyList.get(position).getThumbnail()));
                holder.history_review_iv.setImageURI(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener captures the position from this bind and passes the recording's name
            // and path under the keys fileName and filePath.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HistoryActivity.this,VideoPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fileName",historyList.get(position).getName());
                    bundle.putString("filePath",historyList.get(position).getPath());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (null == historyList)? 0:historyList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder{
            View view;
            ImageView history_review_iv;
            TextView history_filename_tv;
            TextView history_date_tv;
            TextView history_duration_tv;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                history_review_iv = itemView.findViewById(R.id.history_review_iv);
                history_filename_tv = itemView.findViewById(R.id.history_filename_tv);
                history_date_tv = itemView.findViewById(R.id.history_date_tv);
                history_duration_tv = itemView.findViewById(R.id.history_duration_tv);
            }
        }
        /**
         * Keeps the caller's list reference rather than a copy and redraws every row.
         */
        public void setData(List<History> data){
            this.historyList = data;
            notifyDataSetChanged();
        }

        /**
         * Expects the six dash-separated fields RecordService writes, so a-b-c-d-e-f becomes
         * "a-b-c d:e" with seconds dropped; null, empty or any other field count gives an empty
         * string.
         */
        private String formatDate(String date){
            StringBuilder stringBuilder = new StringBuilder();
            if(date == null || date.isEmpty()){
                return "";
            }
            String[] dateArr = date.split("-");
            if(dateArr.length == 6){
                stringBuilder.append(dateArr[0]).append("-").append(dateArr[1]).append("-").append(dateArr[2])
                        .append(" ").append(dateArr[3]).append(":").append(dateArr[4]);
            }else {
                return "";
            }
            return stringBuilder.toString();
        }
        /**
         * Integer division by 60: 150 gives "2 分钟", while anything under 60, including zero and
         * negatives, is shown as "1 分钟".
         */
        private String formatDuration(int duration){
            int minutes = duration/60;
            if(minutes <= 0){
                return "1 分钟";
            }
            return minutes + " 分钟";
        }
    }

    /**
     * The adapter is attached before the query, so if LitePal throws, the error is logged and the
     * list simply stays empty.
     */
    private void initView(){
        history_tb = findViewById(R.id.history_tb);
        history_rv = findViewById(R.id.history_rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        history_rv.setLayoutManager(layoutManager);
        recyclerViewAdapter = new RecyclerViewAdapter();
        history_rv.setAdapter(recyclerViewAdapter);
        try {
            // Ordering by id descending puts the most recently saved recording at the top.
            List<History> histories = LitePal.order("id desc").find(History.class);
            recyclerViewAdapter.setData(histories);
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"历史记录初始化数据时出错");
        }
    }

    /**
     * The layout flags let content extend behind the status bar, and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
     */
    private void fullScreen(Activity activity) {
        Window window = activity.getWindow();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, whose findViewById calls would otherwise
        // return null.
        setContentView(R.layout.fragment_history);
        fullScreen(this);
        initView();
    }
}
