/*
 * Binds collection entries, one TodayVasoolItem per item_today_vasool card, showing the collected
 * amount, daily EMI, balance due, accounts count, area, time and receipt number. Null input lists
 * become empty lists in both the constructor and updateList. A card tap goes to the listener from
 * setOnItemClickListener if one is set. Otherwise the adapter starts PartyDetailsActivity itself,
 * with the party id and any non-blank account number each sent under two key names.
 */
package co.in.valdero.b2ovasoolsheet.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.model.TodayVasoolItem;
import co.in.valdero.b2ovasoolsheet.ui.PartyDetailsActivity;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TodayVasoolAdapter extends RecyclerView.Adapter<TodayVasoolAdapter.ViewHolder> {

    /**
     * Needed only for the fallback navigation to PartyDetailsActivity.
     */
    private final Context context;
    private List<TodayVasoolItem> items;
    /**
     * Optional; while it is null, taps open PartyDetailsActivity from this adapter.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(TodayVasoolItem item);
    }

    public TodayVasoolAdapter(Context context, List<TodayVasoolItem> items) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row; null becomes an empty list.
     */
    public void updateList(List<TodayVasoolItem> newItems) {
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_today_vasool, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TodayVasoolItem item = items.get(position);

        // Core Identifiers
        holder.tvVasoolPartyCode.setText(item.getPartyId());
        holder.tvVasoolPartyName.setText(item.getPartyName());
        holder.tvVasoolTime.setText(item.getTime());

        // Transaction details
        holder.tvVasoolTodayPaid.setText(String.format(Locale.getDefault(), "+ ₹ %,.0f", item.getCollectedAmount()));
        // A zero or negative EMI shows the fixed text ₹ 0 instead of a per-day figure, so a
        // negative amount is never printed.
        if (item.getEmiAmount() > 0) {
            holder.tvVasoolEmiAmount.setText(String.format(Locale.getDefault(), "₹ %,.0f / நாள்", item.getEmiAmount()));
        } else {
            holder.tvVasoolEmiAmount.setText("₹ 0");
        }
        holder.tvVasoolRemainingBalance.setText(String.format(Locale.getDefault(), "₹ %,.0f", item.getBalanceDue()));

        // Aggregated accounts count, at least 1
        if (holder.tvVasoolAccountsCount != null) {
            // A count of 0 or below is shown as 1, e.g. 0 becomes 1 while 3 stays 3.
            int accCount = item.getAccountsCount() > 0 ? item.getAccountsCount() : 1;
            holder.tvVasoolAccountsCount.setText(String.format(Locale.getDefault(), "%d கணக்குகள்", accCount));
        }

        // Meta details
        String areaRaw = !item.getArea().isEmpty() ? item.getArea() : "பகுதி குறிப்பிடப்படவில்லை";
        holder.tvVasoolArea.setText(areaRaw);
        holder.tvVasoolReceiptNo.setText(item.getReceiptNo());

        // Card item navigation to PartyDetailsActivity
        holder.cardTodayVasoolItem.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            } else {
                Intent intent = new Intent(context, PartyDetailsActivity.class);
                intent.putExtra("EXTRA_PARTY_ID", item.getPartyId());
                intent.putExtra("PARTY_ID", item.getPartyId());
                // Account extras are added only for a non-blank number, and they are trimmed of
                // surrounding spaces.
                if (item.getAccountNumber() != null && !item.getAccountNumber().trim().isEmpty()) {
                    intent.putExtra("EXTRA_ACCOUNT_NO", item.getAccountNumber().trim());
                    intent.putExtra("ACCOUNT_NO", item.getAccountNumber().trim());
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Looks up each view once per inflated card, so onBindViewHolder only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardTodayVasoolItem;
        TextView tvVasoolPartyCode, tvVasoolPartyName, tvVasoolTime;
        TextView tvVasoolTodayPaid, tvVasoolEmiAmount, tvVasoolRemainingBalance;
        TextView tvVasoolAccountsCount, tvVasoolArea, tvVasoolReceiptNo;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardTodayVasoolItem = itemView.findViewById(R.id.cardTodayVasoolItem);
            tvVasoolPartyCode = itemView.findViewById(R.id.tvVasoolPartyCode);
            tvVasoolPartyName = itemView.findViewById(R.id.tvVasoolPartyName);
            tvVasoolTime = itemView.findViewById(R.id.tvVasoolTime);
            tvVasoolTodayPaid = itemView.findViewById(R.id.tvVasoolTodayPaid);
            tvVasoolEmiAmount = itemView.findViewById(R.id.tvVasoolEmiAmount);
            tvVasoolRemainingBalance = itemView.findViewById(R.id.tvVasoolRemainingBalance);
            tvVasoolAccountsCount = itemView.findViewById(R.id.tvVasoolAccountsCount);
            tvVasoolArea = itemView.findViewById(R.id.tvVasoolArea);
            tvVasoolReceiptNo = itemView.findViewById(R.id.tvVasoolReceiptNo);
        }
    }
}
