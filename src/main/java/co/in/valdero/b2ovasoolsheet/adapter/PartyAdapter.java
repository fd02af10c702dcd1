/*
 * Lists Party entries as item_party rows with name, area, phone, an account count and an optional
 * code badge, and passes each row tap to the listener given at construction. The list is held by
 * reference and swapped whole by updateList, and getItemCount reports zero for a null list.
 */
package co.in.valdero.b2ovasoolsheet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.List;
import java.util.Locale;

public class PartyAdapter extends RecyclerView.Adapter<PartyAdapter.PartyViewHolder> {

    private List<Party> partyList;
    /**
     * Fixed at construction; if it is null, row taps do nothing.
     */
    private final OnPartyClickListener listener;

    public interface OnPartyClickListener {
        void onPartyClick(Party party);
    }

    public PartyAdapter(List<Party> partyList, OnPartyClickListener listener) {
        this.partyList = partyList;
        this.listener = listener;
    }

    /**
     * Redraws all rows after swapping the reference; later changes the caller makes to that list
     * are not reported to the RecyclerView by this adapter.
     */
    public void updateList(List<Party> newList) {
        this.partyList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PartyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_party, parent, false);
        return new PartyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PartyViewHolder holder, int position) {
        Party party = partyList.get(position);

        holder.tvPartyName.setText(party.getName());
        holder.tvPartyArea.setText(party.getArea());
        holder.tvPartyPhone.setText(party.getPhone());
        // The number is the size of the party's account list, e.g. three accounts shows 3 followed
        // by the label.
        holder.tvPartyAccountsCount.setText(String.format(Locale.getDefault(), "%d நிதிக் கணக்குகள்", party.getAccounts().size()));

        // Code Badge Display
        String code = party.getPartyCode();
        // The badge is hidden for a null or empty code and made visible again otherwise, because a
        // reused holder may still carry the previous party's state.
        if (code != null && !code.isEmpty()) {
            holder.tvPartyAccountBadge.setVisibility(View.VISIBLE);
            holder.tvPartyAccountBadge.setText(code);
        } else {
            holder.tvPartyAccountBadge.setVisibility(View.GONE);
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPartyClick(party);
            }
        });
    }

    @Override
    public int getItemCount() {
        return partyList != null ? partyList.size() : 0;
    }

    static class PartyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPartyName, tvPartyArea, tvPartyPhone, tvPartyAccountsCount, tvPartyAccountBadge;

        public PartyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPartyAccountBadge = itemView.findViewById(R.id.tvPartyAccountBadge);
            tvPartyName = itemView.findViewById(R.id.tvPartyName);
            tvPartyArea = itemView.findViewById(R.id.tvPartyArea);
            tvPartyPhone = itemView.findViewById(R.id.tvPartyPhone);
            tvPartyAccountsCount = itemView.findViewById(R.id.tvPartyAccountsCount);
        }
    }
}
