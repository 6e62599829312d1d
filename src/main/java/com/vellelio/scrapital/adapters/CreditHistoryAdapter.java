/*
 * Builds one row per credit movement and picks a positive or non-positive layout by the sign of
 * its credit count. It then sets the count and a title chosen from the operation name or the
 * publication title. Counts of two or more digits get an extra margin, and the row shows the days
 * and hours elapsed since the movement's date. A fresh row is inflated on every call; any failure
 * is logged, and the row is returned as far as it was built.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.CreditMovement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CreditHistoryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CreditMovement> credits = new ArrayList<CreditMovement>();

	public CreditHistoryAdapter(Context context, ArrayList<CreditMovement> credits) {
		this.context = context;
		this.credits = credits;
	}

	@Override
	public int getCount() {
		return credits.size();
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
		// Each call inflates a new row because the layout depends on the sign of the credits, so
		// convertView is not reused.
		View listItemView = null;
		try {
			/** get the credits "+/-" to inflate the correct layout */
			int stock = 0;
			try {
				// A non-numeric credit value is logged and left at 0, so "15" takes the positive
				// layout while "-3", "0" and "abc" take the other one.
				stock = Integer.parseInt(credits.get(position).getCredits());

			} catch (NumberFormatException e) {
				Log.e("AdapterHistCreditos", "getView: " + e.getMessage());
			}
			if (stock > 0) {
				listItemView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.item_hist_credito_positivo, parent,
								false);

			} else {
				listItemView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.item_hist_credito, parent, false);
				TextView txtAddon = (TextView) listItemView
						.findViewById(R.id.txtAddon);
				// The string "null" marks a missing addon name; in that case the layout's own text
				// stays.
				if (!credits.get(position).getAddonName().equals("null")) {
					txtAddon.setText(credits.get(position).getAddonName());
				}
			}
			TextView txtTituloProducto = (TextView) listItemView
					.findViewById(R.id.txtTituloProducto);
			TextView txtNumCreditos = (TextView) listItemView
					.findViewById(R.id.txtNumCreditos);
			TextView txtTiempo = (TextView) listItemView
					.findViewById(R.id.txtTiempo);

			txtNumCreditos.setText("" + stock);
			if (stock > 0) {


				// Positive rows only get a title for the three purchase and gift operation names;
				// any other name leaves the layout's default title.
				if (!credits.get(position).getOperationName().equals("null")) {
					if (credits.get(position).getOperationName().equals("PURCHASE_CREDITS")) {
						txtTituloProducto.setText(context.getResources()
								.getString(R.string.txt_compra_creditos));

					} else {
						if (credits.get(position).getOperationName()
								.equals("GIFT_PURCHASE")) {
							txtTituloProducto.setText(context.getResources()
									.getString(R.string.txt_regalo_creditos));

						} else {
							if (credits.get(position).getOperationName()
									.equals("GIFT_REGISTRATION")) {
								txtTituloProducto.setText(context.getResources()
										.getString(R.string.txt_regalo_registro));
							}
						}
					}
				}
			}
			else
			{
				// For spending rows the publication title is set first, and the operation names
				// below replace it; FEATURED_PUBLISH shows the addon name instead.
				if (!credits.get(position).getTitlePublishing().equals("null")) {
					txtTituloProducto.setText(credits.get(position).getTitlePublishing());
				}


				// If getOperationName returns null, this call throws and the outer handler logs
				// it, so the row is returned without its elapsed time.
				if (credits.get(position).getOperationName().equals("MAP")) {
					txtTituloProducto.setText(context.getResources()
							.getString(R.string.txt_compra_mapa));

				} else {
					if (credits.get(position).getOperationName().equals("FEATURED_PUBLISH")) {
						txtTituloProducto.setText(credits.get(position).getAddonName());

					} else {
						if (credits.get(position).getOperationName()
								.equals("ADVANCED_PUBLISH")) {
							txtTituloProducto
									.setText(context.getResources().getString(
											R.string.txt_compra_pub_avanzada));
						} else {
							if (credits.get(position).getOperationName().equals("INITIAL")) {
								txtTituloProducto.setText(context.getResources().getString(R.string.txt_creditos_iniciales));


							}
						}
					}
				}

				}

			/** Set the credits' margins according to their number of digits */

			if (stock > 9) {
				// Margins are in pixels. Counts above 9 get a 5 px left margin, and counts below
				// -9 get a 3 px left and 5 px top margin; single-digit counts keep the layout's
				// values.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(5, 0, 0, 0);
				txtNumCreditos.setLayoutParams(params);
			}
			else
			{
				if(stock<-9)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(3, 5, 0, 0);
					txtNumCreditos.setLayoutParams(params);
				}
			}
				/**
				 * Get now and converting date //
				 * */
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Converting string in date
				Date oldData = formatter
						.parse(credits.get(position).getOperationDate());
				// Now date format
				String relogNuevo = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date());
				// Converting string in date
				Date newData = null;

				// The stored time comes from getOperationDate in yyyy-MM-dd HH:mm:ss form. If that date is
				// unparseable, the first parse above has already thrown, and the row is returned
				// without elapsed time. The current time is formatted and parsed back so both
				// dates are at whole-second precision.
				try {
					oldData = formatter.parse(credits.get(position).getOperationDate());
					newData = formatter.parse(relogNuevo);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar nowCal = Calendar.getInstance();
				Calendar entryCal = Calendar.getInstance();
				entryCal.setTime(oldData);
				nowCal.setTime(newData);
				/**
				 * Difference in days and hours//
				 * */
				long diff = nowCal.getTimeInMillis() - entryCal.getTimeInMillis();
				// Days are the whole days of the difference and hours are the remainder. A
				// difference of 26 h 30 min gives toDays 1 and toHours 26, shown as 1 day and 26 -
				// 24 = 2 hours. TimeUnit truncates toward zero, so a date in the future shows
				// negative values.
				txtTiempo.setText(TimeUnit.MILLISECONDS.toDays(diff) + " "
						+ context.getString(R.string.txtdias) + " "
						+ (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS
								.toHours(TimeUnit.MILLISECONDS.toDays(diff)))
						+ " " + context.getString(R.string.txthoras));

		} catch (Exception e) {
			Log.e("AdapterHistCreditos",
					"getView: error " + e.getMessage());
		}
		return listItemView;
	}
}
