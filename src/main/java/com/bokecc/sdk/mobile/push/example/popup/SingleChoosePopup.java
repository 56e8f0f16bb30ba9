/*
 * Popup that lists strings in a RecyclerView and puts a check mark before the item at the
 * initially chosen position. Tapping a row dismisses the popup and reports that row's position to
 * the listener. Rows are plain TextViews created in code, and checked is fixed at construction, so
 * the mark never moves while the popup is open.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;

import java.util.List;

/**
 * 单选列表弹窗，选中一项后关闭并回调其序号
 */
public class SingleChoosePopup extends BasePopup {

    TextView mTitle;
    RecyclerView mGroup;

    public SingleChoosePopup(Context context, String title, final List<String> items, final int checked,
                             final OnChooseListener listener) {
        super(context, R.layout.popup_single_choose);
        mTitle.setText(title);
        mGroup.setLayoutManager(new LinearLayoutManager(context));
        mGroup.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText((position == checked ? "\u2714 " : "") + items.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time,
                        // since a recycled holder may be bound to another row. It can be -1 if the
                        // holder has no adapter position.
                        int index = holder.getAdapterPosition();
                        dismiss();
                        // The listener is called without a null check, so a non-null listener is
                        // required.
                        listener.onChoose(index);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
    }

    public interface OnChooseListener {
        void onChoose(int index);
    }
}
