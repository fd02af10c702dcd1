/*
 * Shows outstanding parties as item_outstanding_party cards, one per OutstandingPartyItem, with
 * balance, daily instalment, remaining days, a day-progress bar, principal, area and an optional
 * phone line. A null list is replaced by an empty one both in the constructor and in updateList.
 * Tapping a card calls the listener from setOnItemClickListener when one is set. Otherwise the
 * adapter opens PartyDetailsActivity itself, passing the party id and, when it is not blank, the
 * account number.
 */
package co.in.valdero.b2ovasoolsheet.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.model.OutstandingPartyItem;
import co.in.valdero.b2ovasoolsheet.ui.PartyDetailsActivity;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OutstandingDetailsAdapter extends RecyclerView.Adapter<OutstandingDetailsAdapter.ViewHolder> {

    /**
     * Used only to start PartyDetailsActivity when no listener is set.
     */
    private final Context context;
    private List<OutstandingPartyItem> items;
    /**
     * Optional; while it is null, card taps fall back to opening PartyDetailsActivity directly.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(OutstandingPartyItem item);
    }

    public OutstandingDetailsAdapter(Context context, List<OutstandingPartyItem> items) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row; null becomes an empty list.
     */
    public void updateList(List<OutstandingPartyItem> newItems) {
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_outstanding_party, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OutstandingPartyItem item = items.get(position);

        // Core Identifiers
        holder.tvOutPartyCode.setText(item.getPartyId());
        holder.tvOutPartyName.setText(item.getPartyName());
        holder.tvOutAccountNo.setText(item.getAccountNumber());

        // Financial stats
        holder.tvOutRemainingBalance.setText(String.format(Locale.getDefault(), "₹ %,.0f", item.getBalanceDue()));
        holder.tvOutEmiAmount.setText(String.format(Locale.getDefault(), "₹ %,.0f / நாள்", item.getDailyInstallment()));
        holder.tvOutRemainingDays.setText(String.format(Locale.getDefault(), "%d நாட்கள் மீதி", item.getRemainingDays()));
        
        // Progress tracking
        int totalDays = item.getTotalDays() > 0 ? item.getTotalDays() : 100;
        holder.pbOutDaysProgress.setMax(totalDays);
        // ProgressBar clamps progress to its maximum, so more completed days than the total show a
        // full bar.
        holder.pbOutDaysProgress.setProgress(item.getCompletedDays());

        // Principal & Area
        holder.tvOutPrincipal.setText(String.format(Locale.getDefault(), "₹ %,.0f", item.getPrincipalAmount()));
        // An empty area shows a fixed placeholder text instead of a blank line.
        String areaRaw = !item.getArea().isEmpty() ? item.getArea() : "பகுதி குறிப்பிடப்படவில்லை";
        holder.tvOutArea.setText(areaRaw);

        // Phone number display
        if (!item.getPhone().isEmpty()) {
            holder.tvOutPhone.setVisibility(View.VISIBLE);
            holder.ivPhoneIcon.setVisibility(View.VISIBLE);
            holder.tvOutPhone.setText(item.getPhone());
        } else {
            holder.tvOutPhone.setVisibility(View.GONE);
            holder.ivPhoneIcon.setVisibility(View.GONE);
        }

        // Click listener redirecting to Party Details View Page
        holder.cardOutstandingItem.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            } else {
                // The party id is sent under both key names, so a reader of either key gets the
                // value.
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
     * Looks up the card, text views, progress bar and phone icon once per inflated row, so binding
     * only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardOutstandingItem;
        TextView tvOutPartyCode, tvOutPartyName, tvOutAccountNo;
        TextView tvOutRemainingBalance, tvOutEmiAmount, tvOutRemainingDays;
        TextView tvOutPrincipal, tvOutArea, tvOutPhone;
        ProgressBar pbOutDaysProgress;
        /**
         * Typed as a plain View because only its visibility is changed.
         */
        View ivPhoneIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardOutstandingItem = itemView.findViewById(R.id.cardOutstandingItem);
            tvOutPartyCode = itemView.findViewById(R.id.tvOutPartyCode);
            tvOutPartyName = itemView.findViewById(R.id.tvOutPartyName);
            tvOutAccountNo = itemView.findViewById(R.id.tvOutAccountNo);
            tvOutRemainingBalance = itemView.findViewById(R.id.tvOutRemainingBalance);
            tvOutEmiAmount = itemView.findViewById(R.id.tvOutEmiAmount);
            tvOutRemainingDays = itemView.findViewById(R.id.tvOutRemainingDays);
            tvOutPrincipal = itemView.findViewById(R.id.tvOutPrincipal);
            pbOutDaysProgress = itemView.findViewById(R.id.pbOutDaysProgress);
            tvOutArea = itemView.findViewById(R.id.tvOutArea);
            tvOutPhone = itemView.findViewById(R.id.tvOutPhone);
            ivPhoneIcon = itemView.findViewById(R.id.ivPhoneIcon);
        }
    }
}
