/*
 * Shows billing products (SkuDetails) in a list, one row per product with its price, its
 * description and an optional free-trial line. getView reuses or inflates the row layout and fills
 * it from the product at that position. The trial text comes from formatFreeTrial, which turns the
 * product's period string into localized text. When hideFreeTrial is set, or no text results, the
 * trial view is set to GONE.
 */
package com.zenvavo.carmencita.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.zenvavo.carmencita.R;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class ProductArrayAdapter extends ArrayAdapter<SkuDetails>
{
    private final boolean hideFreeTrial;

    /**
     * Returns null for a null or empty period. Otherwise it reads fixed character positions of an
     * ISO 8601 period. For "P7D", freeTrialCount is "7" and freeTrialUnit is "D", which maps
     * to the day string.
     */
    private String formatFreeTrial(String freeTrialPeriod)
    {
        if(Util.nullOrEmpty(freeTrialPeriod))
            return null;

        // The unit letter is at position 2 and the count at position 1. Any unit other than D, W
        // or Y gets an empty unit string in the formatted text.
        String freeTrialUnit = freeTrialPeriod.substring(2, 3);
        String freeTrialCount = freeTrialPeriod.substring(1, 2);

        switch(freeTrialUnit)
        {
            case "D":

                freeTrialUnit = getContext().getString(R.string.subscription_interval_day);

                break;

            case "W":

                freeTrialUnit = getContext().getString(R.string.subscription_interval_week);

                break;

            case "Y":

                freeTrialUnit = getContext().getString(R.string.subscription_interval_year);

                break;

            default:

                freeTrialUnit = "";

                break;
        }

        return getContext().getString(R.string.subscription_option_free_trial_string_full, freeTrialCount, freeTrialUnit);
    }

    public ProductArrayAdapter(@NonNull Activity context, @NonNull ArrayList<SkuDetails> productList, boolean hideFreeTrial)
    {
        // Resource id 0 is passed because getView inflates its own row layout and does not use
        // ArrayAdapter's default view.
        super(context, 0, productList);

        this.hideFreeTrial = hideFreeTrial;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_iap_custom, parent, false);
        }

        SkuDetails product = getItem(position);

        String freeTrial = null;

        if(!hideFreeTrial)
            freeTrial = formatFreeTrial(product.getFreeTrialPeriod());

        TextView priceTextView = convertView.findViewById(R.id.iap_product_price);
        TextView descriptionTextView = convertView.findViewById(R.id.iap_product_desc);
        TextView freeTrialTextView = convertView.findViewById(R.id.iap_product_trial);

        priceTextView.setText(product.getPrice());
        descriptionTextView.setText(product.getDescription());
        freeTrialTextView.setText(freeTrial);

        // GONE rather than INVISIBLE, so the row collapses and leaves no blank space when there is
        // no trial text.
        freeTrialTextView.setVisibility(Util.nullOrEmpty(freeTrial) ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
