/*
 * Prints the SQL for a sample SALES.ORDERS table with four columns: a row count, per-column
 * statistics, every column ordered by ORDER_ID, and a two-way difference against STAGE.ORDERS.
 */
import java.util.List;

import com.td.teradata.service.TeradataQueryGenerator;

/** Builds the four checks for a small made-up table and prints their SQL. */
public class QueryExample
{
	public static void main(String[] args)
	{
		TeradataQueryGenerator generator = new TeradataQueryGenerator();
		List<String> columns = List.of("ORDER_ID", "CUSTOMER_NAME", "AMOUNT", "ORDER_DATE");

		System.out.println(generator.getTeradataTableCountQuery("SALES", "ORDERS"));
		// The three lists line up by index, so AMOUNT gets type code N with 2 fraction digits.
		System.out.println(generator.getTeradataStatsQuery("SALES", "ORDERS", columns,
				List.of("I", "CV", "N", "DA"), List.of("0", "0", "2", "0")));
		System.out.println(generator.getTeradataAllColCompareQuery("SALES", "ORDERS", columns, "ORDER_ID"));
		System.out.println(generator.getTeradataMinusQuery("STAGE", "ORDERS", "SALES", "ORDERS", columns));
	}
}
