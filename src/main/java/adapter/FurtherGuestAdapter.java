/*
 * Shows each further guest of a server reply as one list row that reads "first last", and the same
 * onTap callback runs whichever row is tapped. The inflater and the guest list are fixed at
 * construction. The RecyclerView asks getItemCount, then onCreateViewHolder for new rows, then
 * onBindViewHolder for each visible position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.ixralio.onlinecheckin.model.ApiResponse.FurtherGuest;

import java.util.List;

import res.R;

/**
 * One row per further guest; a tap on a row runs onTap.
 */
public class FurtherGuestAdapter extends RecyclerView.Adapter<FurtherGuestAdapter.ViewHolder> {

	/**
	 * Holds the row's name view, so binding a recycled row does not look the view up again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView nameText;

		ViewHolder(View view) {
			super(view);
			nameText = view.findViewById(R.id.further_guest_name);
		}
	}

	private final LayoutInflater inflater;
	/**
	 * Read at bind time and never changed here, so its size and order are the list's rows.
	 */
	private final List<FurtherGuest> guests;
	private final Runnable onTap;

	public FurtherGuestAdapter(Context context, List<FurtherGuest> guests, Runnable onTap) {
		this.inflater = LayoutInflater.from(context);
		this.guests = guests;
		this.onTap = onTap;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.item_further_guest, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		FurtherGuest guest = guests.get(position);
		// Given firstname "Anna" and lastname "Berg" the row reads "Anna Berg"; a missing name is
		// formatted by %s as "null".
		holder.nameText.setText(String.format("%1$s %2$s", guest.getFirstname(), guest.getLastname()));
		// The listener does not receive the position, so every row starts the same action.
		holder.itemView.setOnClickListener(v -> onTap.run());
	}

	@Override
	public int getItemCount() {
		return guests.size();
	}
}
