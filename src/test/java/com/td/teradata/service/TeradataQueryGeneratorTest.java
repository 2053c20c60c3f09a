/*
 * Checks the exact SQL text the generator builds for row counts, per-column statistics, ordered
 * all-column selects and two-way MINUS comparisons. Expected statistics queries are assembled by
 * joining aggregate items with statsOf, so most tests only list the items for a single column C at
 * position 1. Some tests replace System.err or flip public static flags on the generator class and
 * restore them in finally blocks, because that state is shared with every other test in the JVM.
 */
package com.td.teradata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TeradataQueryGeneratorTest
{
	private final TeradataQueryGenerator generator = new TeradataQueryGenerator("DB", "T");

	/**
	 * Names of static boolean fields on the generator, in the same order as the aggregates in
	 * INTEGER_ITEMS, so flag i switches item i.
	 */
	private static final String[] FLAGS = {"DISTINCT_COUNT", "MIN", "MAX", "SUM_OF_ALL_VALUES", "MEAN", "NO_OF_NULL"};

	/**
	 * Each alias is the column name, its position and a per-aggregate suffix; for example, C plus
	 * _1 plus _I_MIN gives C_1_I_MIN.
	 */
	private static final List<String> INTEGER_ITEMS = List.of(
			"CAST(COUNT(DISTINCT C) AS NUMBER(38,0)) AS C_1_I_CNT_DIST",
			"MIN(CAST(C AS NUMBER(38,0))) AS C_1_I_MIN",
			"MAX(CAST(C AS NUMBER(38,0))) AS C_1_I_MAX",
			"SUM(CAST(C AS NUMBER(38,0))) AS C_1_I_SUM",
			"CAST(AVG(C) AS NUMBER(38,3)) AS C_1_I_AVG",
			nullCount("_I_TTL_NULL"));

	/**
	 * The null count is the same expression for every type code that has one; only the alias
	 * suffix differs.
	 */
	private static String nullCount(String suffix)
	{
		return "SUM(CASE WHEN C IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS C_1" + suffix;
	}

	/**
	 * Whitespace must match exactly: items are joined by " , " with two spaces on each side of the
	 * list.
	 */
	private static String statsOf(List<String> items)
	{
		return "SELECT 'DB' AS DATABASE_NAME, 'T' AS TABLENAME,  " + String.join(" , ", items) + "  FROM DB.T";
	}

	private String statsFor(String dataType, String fractionDigits)
	{
		return generator.getTeradataStatsQuery("DB", "T", List.of("C"), List.of(dataType), List.of(fractionDigits));
	}

	@Test
	public void countQueryUsesTrimmedNames()
	{
		// Blanks around the database and table names are expected to be trimmed before quoting and
		// before DB.T is formed.
		assertEquals("SELECT  'DB' AS DATABASE_NAME ,'T' AS TABLE_NAME ,  COUNT(*) AS TABLE_COUNT  FROM DB.T",
				generator.getTeradataTableCountQuery(" DB ", " T "));
	}

	@Test
	public void statsQuerySelectsAggregatesPerColumn()
	{
		assertEquals(statsOf(INTEGER_ITEMS),
				generator.getTeradataStatsQuery(" DB ", "T", List.of("C"), List.of("I"), List.of("0")));
	}

	@Test
	public void allColumnCompareQuerySelectsEveryColumnInOrder()
	{
		assertEquals("SELECT 'DB' AS DATABASE_NAME, 'T' AS TABLENAME,  A AS A, B AS B FROM DB.T ORDER BY A",
				generator.getTeradataAllColCompareQuery(" DB ", " T ", List.of("A", "B"), "A"));
	}

	@Test
	public void minusQueryCountsBothDifferencesAndEchoesIt()
	{
		// The generator is expected to echo the minus query to System.err, so a buffer captures
		// it, and finally restores the stream even if the call throws.
		PrintStream err = System.err;
		ByteArrayOutputStream echoed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(echoed, true));
		String query;
		try
		{
			query = generator.getTeradataMinusQuery("SD", "ST", "TD", "TT", List.of("A", "B"));
		}
		finally
		{
			System.setErr(err);
		}
		// The first MINUS takes source rows from target rows and the second does the reverse;
		// UNION joins them and the count is labelled with the target table.
		assertEquals("SELECT 'TARGET' AS DB_TYPE , 'TT' AS TABLE_NAME , CAST(COUNT(*) AS FLOAT) AS TT_MINUS FROM "
				+ "( ( SELECT  A, B FROM TD.TT MINUS SELECT  A, B FROM SD.ST) UNION "
				+ "( SELECT  A, B FROM SD.ST MINUS SELECT  A, B FROM TD.TT)) AS a", query);
		// The echo is the query with one leading space and a line terminator.
		assertEquals(" " + query + System.lineSeparator(), echoed.toString());
	}

	@Test
	public void missingInputGivesNull()
	{
		// Null or empty names, an unknown type code, and a null or empty column list each give
		// null instead of a query.
		assertNull(generator.getTeradataTableCountQuery(null, "T"));
		assertNull(generator.getTeradataTableCountQuery("DB", ""));
		assertNull(statsFor("XX", "0"));
		assertNull(generator.getTeradataAllColCompareQuery("DB", "T", null, "A"));
		assertNull(generator.getTeradataAllColCompareQuery("DB", "T", List.of(), "A"));
		assertNull(generator.getTeradataMinusQuery("SD", "ST", "TD", "TT", null));
		assertNull(generator.getTeradataMinusQuery("SD", "ST", "TD", "TT", List.of()));
	}

	@Test
	public void eachTypeCodeGroupHasItsAggregatesAndSuffixes()
	{
		List<String> character = List.of(
				"CAST(COUNT(DISTINCT C  (CS)) AS NUMBER(38,0)) AS C_1_CV_CONT_DT",
				"MIN(CAST(LENGTH(LTRIM(RTRIM(C))) AS NUMBER(38,0))) AS C_1_CV_MIN_LEN",
				"MAX(CAST(LENGTH(LTRIM(RTRIM(C))) AS NUMBER(38,0))) AS C_1_CV_MAX_LEN",
				"SUM(CAST(LENGTH(LTRIM(RTRIM(C))) AS NUMBER(38,0))) AS C_1_SUM_LEN",
				nullCount("_CV_TTL_NULL"));
		// With 2 fraction digits, both casts in the sum use NUMBER(38,2).
		List<String> decimal = List.of(
				"CAST(COUNT(DISTINCT C) AS NUMBER(38,0)) AS C_1_DN_CT_DIST",
				"MIN(C ) AS C_1_DN_MIN",
				"MAX(C ) AS C_1_DN_MAX",
				"CAST(SUM(CAST(C AS NUMBER(38,2))) AS NUMBER(38,2)) AS C_1_DN_SUM",
				"CAST(AVG(C) AS NUMBER(38,3)) AS C_1_DN_AVG",
				nullCount("_ND_TL_NL"));
		assertEquals(statsOf(character), statsFor("CF", "0"));
		assertEquals(statsOf(character), statsFor("CV", "0"));
		// I1, I2 and I8 are expected to give exactly the same items as I.
		for (String integer : List.of("I1", "I2", "I8"))
			assertEquals(statsOf(INTEGER_ITEMS), statsFor(integer, "0"));
		assertEquals(statsOf(decimal), statsFor("N", "2"));
		assertEquals(statsOf(decimal), statsFor("D", "2"));
		// BV has only length aggregates over the BASE16 text, with no distinct or null count.
		assertEquals(statsOf(List.of(
				"MIN(LENGTH(FROM_BYTES(C,'BASE16'))) AS C_1_BV_MIN_LEN",
				"MAX(LENGTH(FROM_BYTES(C,'BASE16') )) AS C_1_BV_MAX_LEN",
				"SUM(LENGTH(FROM_BYTES(C,'BASE16'))) AS C_1_BV_SUM_LEN")), statsFor("BV", "0"));
		assertEquals(statsOf(List.of(
				"CAST(COUNT(DISTINCT C) AS NUMBER(38,0))  AS C_1_F_CT_DIST",
				"MIN(C ) AS C_1_F_MIN",
				"MAX(C) AS C_1_F_MAX",
				"SUM(C) AS C_1_F_SUM",
				"AVG(C ) AS C_1_F_AVG",
				nullCount("_F_TL_NULL"))), statsFor("F", "0"));
		// DA and TS differ only in the TO_CHAR format and in the code inside the alias.
		for (String[] dated : new String[][] {{"DA", "YYYY-MM-DD"}, {"TS", "YYYY-MM-DD HH24:MI:SS"}})
			assertEquals(statsOf(List.of(
					"CAST(COUNT(DISTINCT C) AS NUMBER(38,0)) AS C_1_" + dated[0] + "_CT_DT",
					"LTRIM(RTRIM(TO_CHAR(MIN(C) , '" + dated[1] + "')))  AS C_1_" + dated[0] + "_MIN",
					"LTRIM(RTRIM(TO_CHAR(MAX(C) , '" + dated[1] + "')))  AS C_1_" + dated[0] + "_MAX",
					nullCount("_" + dated[0] + "_TL_NL"))), statsFor(dated[0], "0"));
		assertEquals(statsOf(List.of(
				"CAST(COUNT(DISTINCT C) AS NUMBER(38,0)) AS C_1_AT_CNT_DIST",
				"MIN(C)  AS C_1_AT_MIN",
				"MAX(C)  AS C_1_AT_MAX",
				nullCount("_AT_TTAL_NL"))), statsFor("AT", "0"));
	}

	@Test
	public void unknownTypeCodeIsSkippedWithoutTakingANumber()
	{
		// XX comes first and must be dropped without taking a position: CF, which uses the CV
		// suffixes, becomes C_1_CV_MIN_LEN, and AT, the fourteenth code, becomes C_13.
		List<String> codes = List.of("XX", "CF", "CV", "BV", "I", "I1", "I2", "I8", "N", "D", "F", "DA", "TS", "AT");
		List<String> columns = new ArrayList<>(Collections.nCopies(codes.size(), "C"));
		columns.set(0, "Q");
		String query = generator.getTeradataStatsQuery("DB", "T", columns, codes, Collections.nCopies(codes.size(), "0"));
		assertFalse(query.contains("Q"));
		assertTrue(query.contains("AS C_1_CV_MIN_LEN"));
		assertTrue(query.contains("AS C_13_AT_MIN"));
	}

	@Test
	public void flagSwitchedOffDropsItsAggregate() throws Exception
	{
		// Each flag is switched off in turn, and INTEGER_ITEMS without the item at that index is
		// expected; finally sets it back to true for later iterations and tests.
		for (int i = 0; i < FLAGS.length; i++)
		{
			List<String> expected = new ArrayList<>(INTEGER_ITEMS);
			expected.remove(i);
			TeradataQueryGenerator.class.getField(FLAGS[i]).setBoolean(null, false);
			try
			{
				assertEquals(statsOf(expected), statsFor("I", "0"), FLAGS[i]);
			}
			finally
			{
				TeradataQueryGenerator.class.getField(FLAGS[i]).setBoolean(null, true);
			}
		}
	}

	@Test
	public void unknownScaleSumsAsThreeDigits()
	{
		// The fraction value " -128" is expected to give scale 3 in both sum casts.
		assertTrue(statsFor("N", " -128").contains(" CAST(SUM(CAST(C AS NUMBER(38,3))) AS NUMBER(38,3)) AS C_1_DN_SUM "));
	}

	@Test
	public void longAliasIsCutToThirtyCharacters()
	{
		// Aliases are capped at 30 characters by cutting the column name: _1_I_CNT_DIST is 13
		// characters and leaves 17 letters (A to Q), while _1_I_MIN is 8 and leaves 22 (A to V).
		String query = generator.getTeradataStatsQuery("DB", "T", List.of("ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
				List.of("I"), List.of("0"));
		assertTrue(query.contains(" AS ABCDEFGHIJKLMNOPQ_1_I_CNT_DIST "));
		assertTrue(query.contains(" AS ABCDEFGHIJKLMNOPQRSTUV_1_I_MIN "));
	}

	@Test
	public void minusAliasCutsTargetTableNameToTwentyFiveCharacters()
	{
		// The 30-character target table name stays whole in the literal, but only its first 25
		// characters go before _MINUS in the alias.
		String query = generator.getTeradataMinusQuery("SD", "ST", "TD", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", List.of("A"));
		assertTrue(query.contains("'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123' AS TABLE_NAME"));
		assertTrue(query.contains(" AS ABCDEFGHIJKLMNOPQRSTUVWXY_MINUS FROM "));
	}
}
