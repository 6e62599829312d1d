package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.ResidentialOffer;
import com.vellelio.scrapital.servicios.BidResponseTask;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

/**
 * Lists offers. Once one offer is selected, every other row shows as rejected and no row shows the
 * accept or reject buttons.
 */
public class OffersAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ResidentialOffer> offers = new ArrayList<ResidentialOffer>();
	AppState session = AppState.getInstance();
	BidResponseTask task = null;
	LinearLayout buttonsLayout = null;
	/**
	 * -1 means no offer has been selected yet.
	 */
	private int selectedPosition = -1;
	ListView listView = null;

	public OffersAdapter(Context context,
			ArrayList<ResidentialOffer> offers,
			int selectedPosition, ListView listView) {
		this.context = context;
		this.offers = offers;
		this.listView = listView;
		// Any value other than -1 marks that row as the chosen offer.
		if (selectedPosition != -1) {
			this.selectedPosition = selectedPosition;
		}

	}

	/**
	 * Starts a BidResponseTask for the offer at position, with "1" to accept and "0" to reject.
	 * The task field keeps only the last task started. buttonsLayout must be the tapped row's.
	 */
	public void respondToOffer(String response, int position) {

		String userName = offers.get(position).getUsername();
		String offerId = offers.get(position).getOfferId();
		task = new BidResponseTask(context, offerId, userName,
				response, buttonsLayout, listView);
		task.execute((Void) null);

	}

	@Override
	public int getCount() {
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		View listItemView = convertView;
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(
						R.layout.item_ofertas_fragment, parent, false);
			}
			TextView txtOferta = (TextView) listItemView
					.findViewById(R.id.tvOferta);
			TextView txtEstatus = (TextView) listItemView
					.findViewById(R.id.txtEstatus);
			buttonsLayout = (LinearLayout) listItemView
					.findViewById(R.id.lyBotones);
			LinearLayout layoutStatus = (LinearLayout) listItemView
					.findViewById(R.id.lyEstatus);
			Button btnAceptar = (Button) listItemView
					.findViewById(R.id.btnAceptar);
			Button btnRechazar = (Button) listItemView
					.findViewById(R.id.btnRechazar);

			// The offer text comes from getAmount, while the status label below comes from
			// getOfferStatus. Every branch below sets the visibility of both buttons and both
			// layouts, so a recycled row never keeps the previous row's layout.
			txtOferta.setText(offers.get(position).getAmount());
			/**
			 * The user has selected an offer from the list
			 * */
			if (selectedPosition != -1) {
				/** This item matches the selected offer */
				if (position == selectedPosition) {
					/**
					 * i display it as confirmed//
					 * */
					btnAceptar.setVisibility(View.GONE);
					btnRechazar.setVisibility(View.GONE);
					layoutStatus.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					// The selected row shows its own stored status.
					txtEstatus.setText(offers.get(position)
							.getOfferStatus());
					txtEstatus.setVisibility(View.VISIBLE);
				}
				/** It doesn't, i display this one as declined automatically */
				else {
					btnAceptar.setVisibility(View.GONE);
					btnRechazar.setVisibility(View.GONE);
					layoutStatus.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					/**
					 * i display it as rejected and avoid that the user to
					 * accept/reject other buyer's offers
					 * */
					txtEstatus.setText("REJECTED");
					txtEstatus.setVisibility(View.VISIBLE);
				}
			}
			/**
			 * The seller hasn't accepted or declined any offer from the list
			 * */
			else {
				/**
				 * The current item has not been accepted or rejected, so i
				 * display the accept/reject buttons to allow the seller to
				 * respond
				 * */
				if (offers.get(position).getOfferStatus()
						.equals("WAITING")) {
					// Only a status of exactly "WAITING" shows the buttons. Any other value is
					// shown as text.
					layoutStatus.setVisibility(View.GONE);
					buttonsLayout.setVisibility(View.VISIBLE);
					btnAceptar.setVisibility(View.VISIBLE);
					btnRechazar.setVisibility(View.VISIBLE);
					// position is final, so each click responds for the offer this row was bound
					// to.
					btnAceptar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/**
							 * Call the accept offer //
							 * */
							buttonsLayout = (LinearLayout) v.getParent();
							respondToOffer("1", position);
						}
					});

					btnRechazar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/**
							 * Call the reject offer //
							 * */
							buttonsLayout = (LinearLayout) v.getParent();
							respondToOffer("0", position);
						}
					});
				} else {
					/**
					 * the current item has been accepted or rejected, so i don't
					 * have to display the buttons, i show its status
					 * */
					btnAceptar.setVisibility(View.GONE);
					btnRechazar.setVisibility(View.GONE);
					layoutStatus.setVisibility(View.VISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					txtEstatus.setText(offers.get(position)
							.getOfferStatus());
					txtEstatus.setVisibility(View.VISIBLE);
				}

			}

		} catch (Exception e) {
			Log.e("AdapterOfertasFragment", "error" + e.getMessage());
		}
		return listItemView;

	}
}
