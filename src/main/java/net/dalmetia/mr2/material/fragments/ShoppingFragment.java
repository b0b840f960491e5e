/*
 * Builds one shop row per product, pairing SKUS and NAMES by index, and adds the rows to the
 * products container in that order. showStates then finds row i with getChildAt(i) and marks it
 * bought or not, disabling its buy button once bought. States are refreshed on every resume and
 * after every buy tap.
 */
package net.dalmetia.mr2.material.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.MainActivity;

import no.velmetia.transition.TFragment;

/**
 * The shop: the two products the app sells, whether each is bought, and a buy button for each.
 * hasProduct is the purchase check the paid parts ask; it answers what the store says.
 */
public class ShoppingFragment extends TFragment {

    public static final String STEP_EXPANSION_SKU = "step_expansion";
    public static final String WIDGET_SKU = "widget";

    /**
     * SKUS and NAMES are parallel arrays, so they must keep the same length and order.
     */
    private static final String[] SKUS = {STEP_EXPANSION_SKU, WIDGET_SKU};
    private static final int[] NAMES = {R.string.shop_step_expansion, R.string.shop_widget};

    private ViewGroup products;

    public static boolean hasProduct(String sku) {
        return InAppBilling.isBought(sku);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.material_fragment_shop, container, false);
        products = (ViewGroup) root.findViewById(R.id.shop_products);
        for (int i = 0; i < SKUS.length; i++) {
            final String sku = SKUS[i];
            // Inflated against the container for its layout params but not attached, because
            // addView below adds it.
            View item = inflater.inflate(R.layout.material_shop_item, products, false);
            ((TextView) item.findViewById(R.id.product_name)).setText(NAMES[i]);
            item.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A false result only shows the toast, and the states are refreshed either
                    // way.
                    if (!InAppBilling.purchase(sku)) {
                        Toast.makeText(v.getContext(), R.string.shop_purchase_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    showStates();
                }
            });
            products.addView(item);
        }
        return root;
    }

    private void showStates() {
        for (int i = 0; i < SKUS.length; i++) {
            // Relies on row i being the i-th child, which holds while the container gets only the
            // rows added above.
            View item = products.getChildAt(i);
            boolean bought = hasProduct(SKUS[i]);
            ((TextView) item.findViewById(R.id.product_state)).setText(bought ? R.string.shop_bought : R.string.shop_not_bought);
            item.findViewById(R.id.buy).setEnabled(!bought);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView sets only the names, so the bought or not-bought state first appears here.
        showStates();
        ((MainActivity) getActivity()).setCurrentFragmentTag(getTag());
    }
}
