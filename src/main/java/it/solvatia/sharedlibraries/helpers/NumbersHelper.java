/*
 * Converts numbers between BigDecimal values at fixed scales (quantity 3, price 4, amount and tax
 * rate 2), always rounding with DECIMAL_ROUNDMODE. Formatting and parsing use the default locale's
 * NumberFormat, and several methods convert to and from integers that carry an implied number of
 * decimals. Percentage helpers, cash rounding, numeric key listeners and a currency numeric code
 * build on these factories. Null inputs mostly become the zero built by getBigDecimalZERO, and
 * parse failures also fall back to that zero.
 */
package it.solvatia.sharedlibraries.helpers;

import android.os.Build;
import android.text.InputType;
import android.text.method.DigitsKeyListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Currency;
import java.util.Locale;

public class NumbersHelper {
    private final static int DECIMAL_SCALE_QUANTITY = 3;
    private final static int DECIMAL_SCALE_PRICE = 4;
    private final static int DECIMAL_SCALE_AMOUNT = 2;
    private final static int DECIMAL_SCALE_TAXRATE = 2;

    /**
     * HALF_DOWN sends ties toward zero, so 2.345 at scale 2 becomes 2.34.
     */
    public final static RoundingMode DECIMAL_ROUNDMODE = RoundingMode.HALF_DOWN;

    /**
     * BigDecimal's own text form always uses '.', whatever the locale, so this separator is used
     * only to build constants.
     */
    public static char getBigDecimalDecimalSeparator() { return '.'; }

    public static BigDecimal getAmountDecimal(BigDecimal amount){
        return (amount==null ? getBigDecimalZERO() : amount).setScale(DECIMAL_SCALE_AMOUNT, DECIMAL_ROUNDMODE);
    }

    public static BigDecimal getAmountDecimal(String amount){
        // The string must use BigDecimal syntax with '.' as the separator; locale-formatted text
        // such as "1,5" throws NumberFormatException.
        return new BigDecimal(amount).setScale(DECIMAL_SCALE_AMOUNT, DECIMAL_ROUNDMODE);
    }
    public static BigDecimal getAmountDecimal(double amount){
        // Going through Double.toString keeps the short decimal form, so 0.1 becomes "0.1" and
        // then 0.10, instead of the long binary expansion.
        return getAmountDecimal(Double.toString(amount));
    }
    public static BigDecimal getQuantityDecimal(String amount){
        return new BigDecimal(amount).setScale(DECIMAL_SCALE_QUANTITY, DECIMAL_ROUNDMODE);
    }
    public static BigDecimal getQuantityDecimal(double amount){
        return getQuantityDecimal(Double.toString(amount));
    }
    public static BigDecimal getPriceDecimal(String amount){
        return new BigDecimal(amount).setScale(DECIMAL_SCALE_PRICE, DECIMAL_ROUNDMODE);
    }
    public static BigDecimal getPriceDecimal(double amount){
        return getPriceDecimal(Double.toString(amount));
    }
    public static BigDecimal getTaxRateDecimal(String taxRate){
        return new BigDecimal(taxRate).setScale(DECIMAL_SCALE_TAXRATE, DECIMAL_ROUNDMODE);
    }
    public static BigDecimal getTaxRateDecimal(double taxRate){
        return getTaxRateDecimal(Double.toString(taxRate));
    }

    public static String getAmountString(BigDecimal amount){
        return getAmountString(amount, true);
    }
    public static String getAmountString(BigDecimal amount, boolean withSymbol){
        if(amount == null)
            amount = getBigDecimalZERO();

        // The symbol, its position and the number of fraction digits all come from the default
        // locale.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        if(!withSymbol) {
            DecimalFormat df = (DecimalFormat) currencyFormatter;
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            dfs.setCurrencySymbol("");
            df.setDecimalFormatSymbols(dfs);

            // Blanking the symbol can leave spacing in the pattern, so the result is passed
            // through StringsHelper.removeSpaces.
            return StringsHelper.removeSpaces(currencyFormatter.format(amount));
        }
        else
            return currencyFormatter.format(amount);
    }

    public static String getBigDecimalString(BigDecimal amount, int scale){
        if(amount == null)
            amount = getBigDecimalZERO();

        // Rounding here first means DecimalFormat never has to round, so the rule is HALF_DOWN
        // rather than DecimalFormat's default HALF_EVEN: 1.135 at scale 2 gives 1.13, not 1.14.
        amount = amount.setScale(scale, DECIMAL_ROUNDMODE);

        // The default-locale separator is used and grouping is turned off, so 1234.5 at scale 2
        // prints as "1234,50" under an Italian locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(scale);
        df.setMinimumFractionDigits(scale);
        df.setGroupingUsed(false);

        return df.format(amount);
    }

    public static BigDecimal getBigDecimalFromInteger(int amount, int decimal){
        // The value is first given scale 2 and then shifted left: 12345 with decimal 2 becomes
        // 12345.00 and then 123.4500.
        BigDecimal bigDecimal = getAmountDecimal(new BigDecimal(amount).doubleValue());
        bigDecimal = bigDecimal.movePointLeft(decimal);
        return bigDecimal;
    }

    public static BigDecimal getBigDecimalFromThousandths(int quantity){
        return getBigDecimalFromInteger(quantity, 3);
    }

    public static BigDecimal getBigDecimalFromHundreds(int amount){
        return getBigDecimalFromInteger(amount, 2);
    }

    public static BigDecimal getBigDecimalFromHundredThousands(int amount){
        // For example, 12345 becomes 0.1234500.
        return getBigDecimalFromInteger(amount, 5);
    }

    public static int getBigDecimalThousandths(BigDecimal quantity){
        if(quantity == null)
            return 0;
        // intValue truncates toward zero, so 1.2345 becomes 1234.5000 and then 1234.
        return quantity.multiply(new BigDecimal("1000.00")).intValue();
    }

    public static int getBigDecimalInteger(BigDecimal value, int decimal){
        if(value == null)
            return 0;
        // Math.pow gives 10^decimal as a double, for example 100.0 when decimal is 2, and the
        // product is truncated like the fixed-factor versions.
        return value.multiply(new BigDecimal(Math.pow(10, decimal))).intValue();
    }

    public static int getBigDecimalHundreds(BigDecimal amount){
        if(amount == null)
            return 0;
        return amount.multiply(new BigDecimal("100.00")).intValue();
    }
    public static String getQuantityString(BigDecimal quantity){
        if(quantity == null)
            quantity = getBigDecimalZERO();
        // A default DecimalFormat keeps at most three fraction digits, drops trailing zeros and
        // groups thousands: 1234.500 prints as "1,234.5" in an English locale.
        return new DecimalFormat().format(quantity);
    }

    public static String getBigDecimalDecimalSeparatorString() {
        return Character.toString(getBigDecimalDecimalSeparator());
    }

    public static Character getLocaleDecimalSeparator(){
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        return symbols.getDecimalSeparator();
    }

    public static Character getLocaleGroupingSeparator(){
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        return symbols.getGroupingSeparator();
    }

    public static String getLocaleDecimalSeparatorString(){
        return Character.toString(getLocaleDecimalSeparator());
    }

    public static BigDecimal getBigDecimalZERO(){
        // The constant is built from '.', giving 0.00 at scale 2; equals on BigDecimal is
        // scale-sensitive, so comparisons against it use compareTo.
        return new BigDecimal("0" + getBigDecimalDecimalSeparator() + "00");
    }

    public static BigDecimal getBigDecimalONE(){
        return new BigDecimal("1" + getBigDecimalDecimalSeparator() + "00");
    }

    public static boolean hasFractionalPart(BigDecimal amount) {
        if(amount == null)
            return false;

        // The fraction left after truncating toward zero is compared at price scale, so parts
        // below the fourth decimal are ignored: 2.00003 leaves 0.00003, which rounds to 0.0000 and
        // gives false.
        BigDecimal decPart = amount.subtract(new BigDecimal(amount.intValue()));
        return !getPriceDecimal(decPart.doubleValue()).equals(getPriceDecimal(getBigDecimalZERO().doubleValue()));
    }

    public static String getLocaleCurrencySymbol(){
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        return symbols.getCurrencySymbol();
    }

    public static BigDecimal parseQuantity(String quantity){
        try {
            // parse reads as far as it can and returns a Long or a Double, so the result follows
            // that number's toString; null or unparseable text returns zero.
            Number number = NumberFormat.getNumberInstance().parse(quantity);
            return new BigDecimal(number.toString());
        }
        catch (Exception ex){
            return getBigDecimalZERO();
        }
    }

    public static BigDecimal parseAmount(String amount) {
        return parseAmount(amount, true);
    }

    public static BigDecimal parseAmount(String amount, boolean hasCurrencySymbol){
        try {
            // The currency parser expects the locale's symbol, while plain numbers have their
            // spaces removed first; a failure returns zero, indistinguishable from a real zero.
            Number number = (hasCurrencySymbol ? NumberFormat.getCurrencyInstance() : NumberFormat.getNumberInstance()).parse(hasCurrencySymbol ? amount : StringsHelper.removeSpaces(amount));
            return new BigDecimal(number.toString());
        }
        catch (Exception ex){
            return getBigDecimalZERO();
        }
    }

    public static int tryParseInt(String value, int valueIfFailed) {
        try {
            return Integer.parseInt(value);
        }
        catch (Exception ex) {
            return valueIfFailed;
        }
    }

    public static Long tryParseLong(String value, Long valueIfFailed) {
        try {
            return Long.parseLong(value);
        }
        catch (Exception ex) {
            return valueIfFailed;
        }
    }

    public static BigDecimal getPercentValue(BigDecimal amount, BigDecimal percent){
        // For example, 80.00 with 22 gives 1760.00 / 100.00, which is 17.60.
        return (amount==null ? getBigDecimalZERO() : amount).multiply(percent).divide(new BigDecimal("100.00"), DECIMAL_SCALE_AMOUNT, DECIMAL_ROUNDMODE);
    }

    public static BigDecimal getPercent(BigDecimal amount, BigDecimal amountPercent){
        amount = amount==null ? getBigDecimalZERO() : amount;
        // This inverts getPercentValue: 17.60 of 80.00 gives 1760.0000 / 80.00, which is 22.00.
        return amountPercent.multiply(new BigDecimal("100.00")).divide(amount, DECIMAL_SCALE_AMOUNT, DECIMAL_ROUNDMODE);
    }

    public static BigDecimal getDiscountedPercent(BigDecimal totalAmount, BigDecimal discountedAmount) {
        try {
            // Dividing with only a rounding mode keeps the dividend's scale: 10.00 of 80.00 gives
            // 1000.0000 / 80.00, which is 12.5000. Null or non-positive inputs return zero.
            return (totalAmount != null && totalAmount.compareTo(getBigDecimalZERO()) > 0 && discountedAmount != null && discountedAmount.compareTo(getBigDecimalZERO()) > 0 ? discountedAmount.multiply(new BigDecimal("100.00")).divide(totalAmount, DECIMAL_ROUNDMODE) : getBigDecimalZERO());
        }
        catch (Exception ex) {
            return getBigDecimalZERO();
        }
    }

    public static int getPercent(int amount, int percent){
        return amount*100/percent;
    }

    public static DecimalKeyListener getDecimalKeyListener() {
        return new DecimalKeyListener();
    }

    public static PositiveDecimalKeyListener getPositiveDecimalKeyListener() {
        return new PositiveDecimalKeyListener();
    }

    public static String getTransportableString(BigDecimal originalValue) throws Exception {
        if(originalValue == null)
            originalValue = getBigDecimalZERO();

        // The value is shifted two places and then truncated: 12.345 becomes "1234" and -1.25
        // becomes "-125".
        return String.valueOf(originalValue.movePointRight(2).intValue());
    }

    public static boolean isZeroOrNull(BigDecimal value) {
        // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero.
        return (value == null || value.compareTo(getBigDecimalZERO()) == 0);
    }

    public static class DecimalKeyListener extends DigitsKeyListener {
        /**
         * The field initializer reads the locale separator when the listener is built, so each
         * listener keeps the separator that was current at that moment.
         */
        private final char[] acceptedCharacters = {'0','1','2','3','4','5','6','7','8','9','-', getLocaleDecimalSeparator()};

        @Override
        protected char[] getAcceptedChars() {
            return acceptedCharacters;
        }

        @Override
        public int getInputType() {
            // This requests the phone-class keyboard with the decimal flag, not the number class.
            return InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_PHONE;
        }
    }

    public static class PositiveDecimalKeyListener extends DigitsKeyListener {
        /**
         * Same as DecimalKeyListener but without '-', so a sign cannot be typed.
         */
        private final char[] acceptedCharacters = {'0','1','2','3','4','5','6','7','8','9', getLocaleDecimalSeparator()};

        @Override
        protected char[] getAcceptedChars() {
            return acceptedCharacters;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_PHONE;
        }
    }

    public static BitSet fromByte(byte b) {
        BitSet bits = new BitSet(8);
        for (int i = 0; i < 8; i++) {
            // Bit i of the set mirrors bit i of b, lowest first: 0x05 sets bits 0 and 2. Eight
            // shifts read every bit, and sign extension of a negative byte never reaches the
            // tested bit.
            bits.set(i, (b & 1) == 1);
            b >>= 1;
        }
        return bits;
    }

    public static BigDecimal getRoundCashPriceFactor(BigDecimal price) {
        // Adjustment that rounds the price to the nearest 0.05, based on its remainder modulo 0.10
        BigDecimal remainder;

        remainder = price.remainder(new BigDecimal("0.10"));
        // Worked cases: 1.21 gives -0.01 (to 1.20), 1.23 gives +0.02 (to 1.25), 1.27 gives -0.02
        // (to 1.25) and 1.28 gives +0.02 (to 1.30).
        if (remainder.compareTo(new BigDecimal("0.02")) <= 0)
            return remainder.negate();
        else if (remainder.compareTo(new BigDecimal("0.05")) <= 0)
            return (new BigDecimal("0.05")).subtract(remainder);
        else if (remainder.compareTo(new BigDecimal("0.07")) <= 0)
            return (new BigDecimal("0.05").subtract(remainder));
        else
            return (new BigDecimal("0.10")).subtract(remainder);
    }

    public static int getCurrencyNumericCode(){
        // API 24 and later use the default locale's Currency code; earlier versions use a fixed
        // table keyed by the locale string, where every unlisted locale gets the same value as
        // it_IT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Currency.getInstance(Locale.getDefault()).getNumericCode();
        }
        else {
            switch (Locale.getDefault().toString()){
                case "en_US":
                    return 840;
                case "en_GB":
                    return 826;
                case "it_IT":
                    return 978;
                default:
                    return 978;
            }
        }
    }

    public static boolean isIntegerValue(BigDecimal bd) {
        // Zero short-circuits first. Otherwise 5.00 strips to scale 0 and 1E+2 already has a
        // negative scale, so both are integers, while 5.10 strips to 5.1 and is not.
        return bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
    }
}
