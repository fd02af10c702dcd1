/*
 * Binds a list of CollectionRecord entries into collection-history rows, inflating
 * item_collection_history and filling six text views for each row. The list is held by reference
 * and replaced through updateList, which redraws every row, and getItemCount treats a null list as
 * empty. While binding, the stored time has any today or yesterday prefix removed and is
 * relabelled against the device's current date, so the label follows the record's date rather than
 * the stored text.
 */
package co.in.valdero.b2ovasoolsheet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CollectionHistoryAdapter extends RecyclerView.Adapter<CollectionHistoryAdapter.HistoryViewHolder> {

    /**
     * Held by reference, not copied, and may be null, which getItemCount reports as zero rows.
     */
    private List<CollectionRecord> records;

    public CollectionHistoryAdapter(List<CollectionRecord> records) {
        this.records = records;
    }

    /**
     * Swaps in the new list and redraws all rows, since no per-item change is worked out; passing
     * null shows an empty list.
     */
    public void updateList(List<CollectionRecord> newRecords) {
        this.records = newRecords;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        CollectionRecord record = records.get(position);

        holder.tvHistReceiptNo.setText(String.format("ரசீது: %s", record.getReceiptNo()));
        
        // "இன்று", "நேற்று" மற்றும் டைம் ஃபார்மட்டிங்
        String timeRaw = record.getTime() != null ? record.getTime().replace("இன்று ", "").replace("நேற்று ", "").trim() : "";
        
        // Today's and yesterday's dates are built in the same dd/MM/yyyy form so they can be
        // compared as plain strings; on the first day of a month, adding -1 to DAY_OF_YEAR gives
        // the last day of the previous month.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        String todayStr = sdf.format(cal.getTime());
        cal.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayStr = sdf.format(cal.getTime());

        // The stored date must match dd/MM/yyyy exactly, with leading zeros, or neither today nor
        // yesterday matches and the raw date is shown instead.
        String recDate = record.getDate() != null ? record.getDate().trim() : "";
        
        if (recDate.equals(todayStr)) {
            holder.tvHistTime.setText("இன்று " + timeRaw);
        } else if (recDate.equals(yesterdayStr)) {
            holder.tvHistTime.setText("நேற்று " + timeRaw);
        } else {
            // Older records show the date before the time; with no date only the time remains.
            if (!recDate.isEmpty()) {
                holder.tvHistTime.setText(recDate + " " + timeRaw);
            } else {
                holder.tvHistTime.setText(timeRaw);
            }
        }

        holder.tvHistPartyName.setText(record.getPartyName());
        // %.0f rounds to whole rupees with half-up rounding, e.g. 150.5 shows as + ₹151.
        holder.tvHistAmount.setText(String.format(Locale.getDefault(), "+ ₹%.0f", record.getAmount()));
        holder.tvHistArea.setText(String.format("பகுதி: %s", record.getArea()));
        holder.tvHistAllocInfo.setText(record.getAllocationSummary());
    }

    @Override
    public int getItemCount() {
        return records != null ? records.size() : 0;
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvHistReceiptNo, tvHistTime, tvHistPartyName, tvHistAmount, tvHistArea, tvHistAllocInfo;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHistReceiptNo = itemView.findViewById(R.id.tvHistReceiptNo);
            tvHistTime = itemView.findViewById(R.id.tvHistTime);
            tvHistPartyName = itemView.findViewById(R.id.tvHistPartyName);
            tvHistAmount = itemView.findViewById(R.id.tvHistAmount);
            tvHistArea = itemView.findViewById(R.id.tvHistArea);
            tvHistAllocInfo = itemView.findViewById(R.id.tvHistAllocInfo);
        }
    }
}
