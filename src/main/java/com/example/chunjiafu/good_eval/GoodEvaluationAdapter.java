/*
 * Shows one product review per RecyclerView row from a list of string-keyed maps. Each row binds
 * the reviewer's avatar, name, star rating, time, spec and text. Below them sit a 3-column grid of
 * review images and, when the row has a follow-up map, a follow-up block with its own text, time
 * and image grid. Each view holder creates its two EvalImageAdapter grids once and refills them on
 * every bind. Tapping an image in either grid turns that grid's "url" entries into ImageViewInfo
 * objects and opens the GPreviewBuilder viewer at the tapped index, so setActivity must be called
 * before any tap.
 */
package com.example.chunjiafu.good_eval;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.ImagePreview.ImagePreviewLoader;
import com.example.chunjiafu.custom.ImagePreview.ImageViewInfo;
import com.example.chunjiafu.custom.ImageRound;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Title:GoodEvaluationAdapter
 *
 */
public class GoodEvaluationAdapter extends RecyclerView.Adapter<GoodEvaluationAdapter.MyViewHolder>{
    /**
     * TAG:日志标记
     */
    private static final String TAG = "样品商店";
    /**
     * Used for inflating rows, for Glide loads and for building the grid layout managers in each
     * holder.
     */
    private Context context;
    /**
     * One map per review; onBindViewHolder reads eval_star, head_img, user_name, comment_time,
     * eval_specs, eval_content, evalImageList and commentAdd_list from it.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Rebuilt from scratch on each preview, so it only ever holds the images of the grid last
     * tapped.
     */
    private List<ImageViewInfo> mImgLists;
    /**
     * Passed to GPreviewBuilder.from; it stays null until setActivity is called.
     */
    private Activity activity;

    public GoodEvaluationAdapter(Context context) {
        this.context = context;
    }

    public List<Map<String, Object>> getData() {
        return this.list;
    }

    /**
     * Only swaps the list reference and makes no notify call, so the caller refreshes the
     * RecyclerView itself afterwards.
     */
    public void setData(List<Map<String,Object>> mList){
        this.list = mList;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.good_eval_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The rating is read through its string form, so a value printing as "4.5" becomes 4.5f; a
        // missing key or non-numeric text throws here before any view of the row is bound.
        Float rating = Float.parseFloat(list.get(position).get("eval_star").toString());
        Glide.with(context)
                .load(list.get(position).get("head_img"))
                .into(holder.user_image);
        holder.user_name.setText(list.get(position).get("user_name").toString());

        holder.eval_star.setRating(rating);
        holder.eval_time.setText(list.get(position).get("comment_time").toString());
        holder.eval_specs.setText(list.get(position).get("eval_specs").toString());
        holder.eval_content.setText(list.get(position).get("eval_content").toString());

        // May be null when the review has no images; the cast is unchecked, so a value of another
        // type fails only when it is used.
        List<Map<String, Object>> evalImageList = (List<Map<String, Object>>) list.get(position).get("evalImageList");
        holder.showImageItem(evalImageList);

        // Whether this map is present decides whether the follow-up block is shown at all.
        Map<String,Object> commentAddList = (Map<String, Object>) list.get(position).get("commentAdd_list");
        if (commentAddList != null) {
            holder.comment_add.setVisibility(View.VISIBLE);
            holder.evalAdd_content.setText(commentAddList.get("add_content").toString());
            // 追评图片
            List<Map<String, Object>> evalAddImageList = (List<Map<String, Object>>) commentAddList.get("evalAddImageList");
            holder.showImageAddItem(evalAddImageList);
            // 时间
            holder.evalAdd_time.setText(commentAddList.get("commentAdd_day").toString());

            // A new listener is set on every bind and captures this row's follow-up images, so a
            // tapped index always maps into the row currently shown; the inner position is the
            // image index, not the row.
            holder.evalImageAddAdapter.setOnRecyclerItemClick(new EvalImageAdapter.OnRecyclerItemClickListener() {
                @Override
                public void itemClick(int position) {
                    // 图片预览
                    previewImage(evalAddImageList, position);
                }
            });
        }else {
            // Hidden explicitly because holders are recycled; a holder last bound to a row with a
            // follow-up would otherwise keep showing that old block.
            holder.comment_add.setVisibility(View.GONE);
        }

        // Rebound on every bind for the same reason as the follow-up listener; the null check is
        // needed because this row may have no review images.
        holder.evalImageAdapter.setOnRecyclerItemClick(new EvalImageAdapter.OnRecyclerItemClickListener() {
            @Override
            public void itemClick(int position) {
                if (evalImageList != null) {
                    // 图片预览
                    previewImage(evalImageList, position);
                }
            }
        });
    }

    /**
     * 图片预览
     * @param list
     * @param position
     */
    private void previewImage(List<Map<String, Object>> list, int position){
        // For example, a grid of three images tapped at index 1 gives a three-entry list, and the
        // viewer opens on the second image with a numeric indicator.
        mImgLists = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String url = list.get(i).get("url").toString();
            mImgLists.add(new ImageViewInfo(url));
        }
        GPreviewBuilder.from(activity)
                .setData(mImgLists)
                .setCurrentIndex(position)
                .setSingleFling(true)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (list == null ) ? 0 : list.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageRound user_image;
        private TextView user_name;
        private RatingBar eval_star;
        private TextView eval_time;
        private TextView eval_specs;
        private TextView eval_content;
        private RecyclerView eval_image_rv;
        private EvalImageAdapter evalImageAdapter = null;
        private TextView evalAdd_content;
        private RecyclerView evalAdd_image_rv;
        private EvalImageAdapter evalImageAddAdapter = null;
        private GridLayoutManager gridLayoutManager1;
        private GridLayoutManager gridLayoutManager2;
        private LinearLayout comment_add;
        private TextView evalAdd_time;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            user_image = itemView.findViewById(R.id.user_image);
            user_name = itemView.findViewById(R.id.user_name);
            eval_star = itemView.findViewById(R.id.eval_star);
            eval_time = itemView.findViewById(R.id.eval_time);
            eval_specs = itemView.findViewById(R.id.eval_specs);
            eval_content = itemView.findViewById(R.id.eval_content);
            eval_image_rv = itemView.findViewById(R.id.eval_image_rv);
            evalAdd_content = itemView.findViewById(R.id.evalAdd_content);
            evalAdd_image_rv = itemView.findViewById(R.id.evalAdd_image_rv);
            comment_add = itemView.findViewById(R.id.comment_add);
            evalAdd_time = itemView.findViewById(R.id.evalAdd_time);

            // Tints layer index 2 of the rating bar's layered drawable with the app colour;
            // SRC_ATOP keeps the star shape and replaces only its colour.
            LayerDrawable stars = (LayerDrawable) eval_star.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.goCart_btn), PorterDuff.Mode.SRC_ATOP);
            // Registers the image loader on the preview library's singleton; it runs each time a
            // holder is created, so it is set before any preview can start.
            ZoomMediaLoader.getInstance().init(new ImagePreviewLoader());

            // Two separate managers are needed because one layout manager can be attached to only
            // one RecyclerView.
            gridLayoutManager1 = new GridLayoutManager(context, 3);
            gridLayoutManager2 = new GridLayoutManager(context, 3);
            eval_image_rv.setLayoutManager(gridLayoutManager1);
            evalAdd_image_rv.setLayoutManager(gridLayoutManager2);

            evalImageAdapter = new EvalImageAdapter(context);
            evalImageAddAdapter = new EvalImageAdapter(context);
            eval_image_rv.setAdapter(evalImageAdapter);
            evalAdd_image_rv.setAdapter(evalImageAddAdapter);
        }

        /**
         * 评价图片
         * @param evalImageList
         */
        public void showImageItem(List<Map<String, Object>> evalImageList) {
            // Hands the list straight to the grid adapter; a null list is passed through
            // unchanged.
            evalImageAdapter.setData(evalImageList);
        }

        /**
         * 追评图片
         * @param evalImageAddList
         */
        public void showImageAddItem(List<Map<String, Object>> evalImageAddList) {
            evalImageAddAdapter.setData(evalImageAddList);
        }
    }
}
