/*
 * Parses rows that hold a key, a code and two range lists, and provides the list parser that the
 * other record classes use for their list columns.
 */
package app.game;

import ralrarex.android.util.StringUtil;

public final class RangeTable extends Entity {
   public static String[] names;
   public int code;
   public int[][] ranges;
   public int[][] extraRanges;

   public RangeTable() {
   }

   public RangeTable(String line) {
      // The line needs at least four tab-separated columns.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.key = Integer.parseInt(fields[0]);
      this.code = Integer.parseInt(fields[1]);
      this.ranges = parseRanges(fields[2]);
      this.extraRanges = parseRanges(fields[3]);
   }

   // parses "a,b,c&d,e" into rows separated by '&' and values separated by ','
   public static int[][] parseRanges(String text) {
      int[][] result;
      // Null or empty text gives a zero-row array rather than null, so callers can always read its
      // length. Rows may differ in length, so "5&1,2" gives {{5},{1,2}}, and a non-numeric value
      // throws NumberFormatException.
      if (text != null && text.length() != 0) {
         String[] rows = StringUtil.split(text, "&", true, false);
         result = new int[rows.length][];

         for(int row = 0; row < rows.length; ++row) {
            String[] values = StringUtil.split(rows[row], ",", true, false);
            result[row] = new int[values.length];

            for(int column = 0; column < values.length; ++column) {
               result[row][column] = Integer.parseInt(values[column]);
            }
         }
      } else {
         result = new int[0][];
      }

      return result;
   }
}
