/*
 * Binds FeaturesModel rows (image, text, switch) from row_settings into a RecyclerView. The
 * adapter keeps the caller's list itself. A toggle writes the new state into that list's model and
 * then calls FeatureOnClick with the row's position, so the listener reads the new state from the
 * same list.
 */
package com.belvomex.keyboard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.interfaces.FeatureOnClick;
import com.belvomex.keyboard.model.FeaturesModel;

import java.util.List;

/**
 * The Settings feature list: image, text and a switch a row. A toggle stores the new state in the
 * row's model before telling the listener.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list; toggles change its models in place. If its size changes, RecyclerView
     * needs a notify call on this adapter to keep rows and getItemCount in step.
     */
    private final List<FeaturesModel> features;
    private final FeatureOnClick featureOnClick;

    public SettingsAdapter(Context context, List<FeaturesModel> features, FeatureOnClick featureOnClick) {
        this.context = context;
        this.features = features;
        this.featureOnClick = featureOnClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Final so that the listener below captures this row's model.
        final FeaturesModel feature = features.get(position);
        holder.ivFeature.setImageResource(feature.getFeatureImage());
        holder.tvFeature.setText(feature.getFeatureText());
        // Cleared first, so showing the stored state does not count as a toggle.
        holder.swFeature.setOnCheckedChangeListener(null);
        holder.swFeature.setChecked(feature.isChecked());
        // A new listener on each bind captures the model bound now, so a recycled holder never
        // writes into the model it showed before.
        holder.swFeature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                feature.setChecked(isChecked);
                // getAdapterPosition gives the holder's position now, which can differ from
                // position if rows moved after binding. While a layout is pending it can be
                // RecyclerView.NO_POSITION (-1).
                featureOnClick.onFeatureClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per model in the list.
        return features.size();
    }

    /**
     * Looks up the three row views once, when the holder is created, so binding does not search
     * the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivFeature;
        final TextView tvFeature;
        final CompoundButton swFeature;

        ViewHolder(View itemView) {
            super(itemView);
            ivFeature = itemView.findViewById(R.id.ivFeature);
            tvFeature = itemView.findViewById(R.id.tvFeature);
            swFeature = itemView.findViewById(R.id.swFeature);
        }
    }
}
