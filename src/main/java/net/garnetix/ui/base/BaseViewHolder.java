/*
 * Base RecyclerView holder whose onBind(position) adapters call from onBindViewHolder; subclasses
 * fill in the binding.
 */
package net.garnetix.ui.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }


    public void onBind(int position) {

    }

}
