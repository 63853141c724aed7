/*
 * Three parallel arrays: the country name, dialing code and flag drawable for one country share an
 * index. Any reordering or insertion must be made in all three arrays together.
 */
package com.elvalio.itelmobiledialer.util;

import com.bakarvoip.scydoo.R;

public class CountryUtil {

	public static String[] countryNames = { "Bangladesh", "India", "Malaysia", "Pakistan", "Saudi Arabia", "United Arab Emirates", "United Kingdom", "United States" };

	public static String[] countryCodes = { "+880", "+91", "+60", "+92", "+966", "+971", "+44", "+1" };

	public static int[] countryPhotos = { R.drawable.flag_bd, R.drawable.flag_in, R.drawable.flag_my, R.drawable.flag_pk, R.drawable.flag_sa, R.drawable.flag_ae, R.drawable.flag_gb, R.drawable.flag_us };
}
