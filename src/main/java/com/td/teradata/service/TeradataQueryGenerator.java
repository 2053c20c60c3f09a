/*
 * Generates Teradata SQL text for profiling and comparing tables. Callers pass database, table and
 * column names as arguments, and each method concatenates them into a SELECT that tags its output
 * rows with the database and table name. The statistics query chooses aggregates per column from a
 * parallel list of Teradata type codes, gated by public static flags that every instance shares.
 * Each aggregate gets a short numbered alias from a private helper. Methods return null instead of
 * a query when their inputs give nothing to select.
 */
package com.td.teradata.service;

import java.util.List;

public class TeradataQueryGenerator
{
	private String databaseName;
	private String tableName;
	/**
	 * Shared toggles for the whole class: changing one affects the stats query of every instance
	 * built afterwards. All start as true.
	 */
	public static boolean DISTINCT_COUNT = true;
	public static boolean MAX = true;
	public static boolean MIN = true;
	public static boolean MEAN = true;
	public static boolean SUM_OF_ALL_VALUES = true;
	public static boolean NO_OF_NULL = true;
		
	
	public TeradataQueryGenerator(String databaseName, String tableName)
	{
		this.databaseName=databaseName;
		this.tableName= tableName;
	}
	
	public TeradataQueryGenerator()
	{
		
	}
	
	/**
	 * Builds a query that counts the rows of the given table, or returns null
	 * when the database or table name is missing.
	 * @param databaseName
	 * @param tableName
	 * @return
	 */
	public String getTeradataTableCountQuery(String databaseName,String tableName)
	{
		String tableCountQuery=null;
		// Only null and the empty string are rejected here; a name of blanks passes this check and
		// then trims to empty in the query.
		if((databaseName!=null && !databaseName.equals("")) && 
				(tableName!=null && !tableName.equals("")))
		{
			// The names are trimmed for both the literal columns and the FROM target, e.g. " DB "
			// and "T1" give FROM DB.T1.
			tableCountQuery="SELECT  '"+databaseName.trim()+"' AS DATABASE_NAME ," +
						"'"+tableName.trim()+"' AS TABLE_NAME ,  " +
						"COUNT(*) AS TABLE_COUNT  FROM "+databaseName.trim()+"."+tableName.trim();
		}
		
		return tableCountQuery;
	}
	
	/**
	 * Collect Stats for each table. Iterated over all columns for a particular table, and based on their
	 * each data type, we have to generate the appropriate criteria based on which we will gather the stats
	 * @param databaseName
	 * @param tableName
	 * @param columnList
	 * @return
	 */
	public String getTeradataStatsQuery(String databaseName,
										String tableName,
										List<String> columnList,
										List<String> dataTypeList,
										List<String> decimalFractionDigitList)
	{
		// colNo numbers only the columns whose type code matched a branch, so an unmatched column
		// adds nothing and leaves no gap. Every alias of the same column shares that number.
		int colNo=1;
		String tableStatsQuery="";
		// columnList drives the loop, and dataTypeList and decimalFractionDigitList are read at
		// the same index, so both must be at least as long as columnList.
		for(int i=0;i<columnList.size(); i++)
		{
			String column= columnList.get(i);
			String columnDataType= dataTypeList.get(i);
			String decimalFracDigit= decimalFractionDigitList.get(i);
			
			/*CF - Character Fixed 
			 * CV - Character Varying
			 */
			if("CF".equals(columnDataType)
				|| ("CV").equals(columnDataType))
			{
				// "(CS)" marks the distinct comparison as case-specific, so values differing only
				// in letter case count separately.
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+"  (CS)) AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_CV_CONT_DT", colNo )+" ," ;
				// Length statistics use the text with leading and trailing blanks removed, not the
				// stored values.
				if(MIN)
					tableStatsQuery+=	" MIN(CAST(LENGTH(LTRIM(RTRIM("+ column+"))) AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_CV_MIN_LEN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+=	" MAX(CAST(LENGTH(LTRIM(RTRIM("+ column+"))) AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_CV_MAX_LEN", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
					tableStatsQuery+=	" SUM(CAST(LENGTH(LTRIM(RTRIM("+ column+"))) AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_SUM_LEN", colNo )+" ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_CV_TTL_NULL", colNo) + " ,";
				colNo++;
			}
			/* BV - Byte Varying 
			 */
			else if("BV".equals(columnDataType))
			{
				// Byte columns get only length statistics, measured on the base-16 text form of
				// the bytes.
				if(MIN)
					tableStatsQuery+=	" MIN(LENGTH(FROM_BYTES("+ column+",'BASE16'))) AS "+getColumnAliasNameBySubString(column,"_BV_MIN_LEN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX(LENGTH(FROM_BYTES("+ column+",'BASE16') )) AS "+getColumnAliasNameBySubString(column,"_BV_MAX_LEN", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
					tableStatsQuery+=	" SUM(LENGTH(FROM_BYTES("+ column+",'BASE16'))) AS "+getColumnAliasNameBySubString(column,"_BV_SUM_LEN", colNo )+" ,";
				colNo++;
			}
			/*I – INTEGER
			 * I1 – BYTEINT
			 * I2 – SMALLINT
			 * I8 - BIGINT
			 */
			else if("I".equals(columnDataType) || "I1".equals(columnDataType) || "I2".equals(columnDataType) || "I8".equals(columnDataType))
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_I_CNT_DIST", colNo )+" ,";
				if(MIN)
					tableStatsQuery+= 	" MIN(CAST("+ column+" AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_I_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX(CAST("+ column+" AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_I_MAX", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
					tableStatsQuery+= 	" SUM(CAST("+ column+" AS NUMBER(38,0))) AS "+getColumnAliasNameBySubString(column,"_I_SUM", colNo )+" ,";
				if(MEAN)
					tableStatsQuery+= 	" CAST(AVG(" +column+ ") AS NUMBER(38,3)) AS "+
										getColumnAliasNameBySubString(column,"_I_AVG", colNo) + " ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_I_TTL_NULL", colNo) + " ,"; 
				colNo++;
			}
			/* 
			 *  N - Decimal/Numeric
			 */
			else if("N".equals(columnDataType) )
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_DN_CT_DIST", colNo )+" ,";
				if(MIN)
					tableStatsQuery+= 	" MIN("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_DN_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_DN_MAX", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
				{
					// A fraction-digit value of "-128" gets a fixed scale of 3. Any other value is
					// pasted in as the scale, e.g. "2" gives CAST(SUM(CAST(col AS NUMBER(38,2)))
					// AS NUMBER(38,2)).
					if(decimalFracDigit.trim().equals("-128"))
					{
						tableStatsQuery+= " CAST(SUM(CAST("+ column+" AS NUMBER(38,3))) AS NUMBER(38,3)) AS "+getColumnAliasNameBySubString(column,"_DN_SUM", colNo )+" ,";
					}else
						tableStatsQuery+= 	" CAST(SUM(CAST("+ column+" AS NUMBER(38,"+decimalFracDigit+"))) AS NUMBER(38,"+decimalFracDigit+")) AS "+getColumnAliasNameBySubString(column,"_DN_SUM", colNo )+" ,";
				}
				if(MEAN)
				{
					// Both branches emit the same AVG cast to NUMBER(38,3), so the mean does not
					// depend on the fraction digits.
					if(decimalFracDigit.trim().equals("-128"))
					{
						tableStatsQuery+= 	" CAST(AVG(" +column+ ") AS NUMBER(38,3)) AS "+
											getColumnAliasNameBySubString(column,"_DN_AVG", colNo) + " ,";
						
					}else
						tableStatsQuery+= 	" CAST(AVG(" +column+ ") AS NUMBER(38,3)) AS "+
											getColumnAliasNameBySubString(column,"_DN_AVG", colNo) + " ,";
				}
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN "  +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_ND_TL_NL", colNo) + " ,";
				colNo++;
			}
			/* D - Decimal/Numeric for all fractional values
			 */
			else if("D".equals(columnDataType) )
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_DN_CT_DIST", colNo )+" ,";
				if(MIN)
					tableStatsQuery+= 	" MIN("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_DN_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_DN_MAX", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
				{
					// Unlike the "N" branch, there is no "-128" case here: the fraction-digit
					// string always becomes the scale.
					tableStatsQuery+= 	" CAST(SUM(CAST("+ column+" AS NUMBER(38,"+decimalFracDigit+"))) AS NUMBER(38,"+decimalFracDigit+")) AS "+getColumnAliasNameBySubString(column,"_DN_SUM", colNo )+" ,";
				}
				if(MEAN)
				{
					tableStatsQuery+= 	" CAST(AVG(" +column+ ") AS NUMBER(38,3)) AS "+
										getColumnAliasNameBySubString(column,"_DN_AVG", colNo) + " ,";
				}
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN "  +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_ND_TL_NL", colNo) + " ,";
				colNo++;
			}
			/* F – FLOAT
			 */
			
			else if("F".equals(columnDataType))
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0))  AS "+getColumnAliasNameBySubString(column,"_F_CT_DIST", colNo )+" ,";
				if(MIN)
					tableStatsQuery+= 	" MIN("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_F_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX("+ column+") AS "+getColumnAliasNameBySubString(column,"_F_MAX", colNo )+" ,";
				if(SUM_OF_ALL_VALUES)
					tableStatsQuery+= 	" SUM("+ column+") AS "+getColumnAliasNameBySubString(column,"_F_SUM", colNo )+" ,";
				// Float sums and averages are emitted without casts.
				if(MEAN)
					tableStatsQuery+= 	" AVG("+ column+" ) AS "+getColumnAliasNameBySubString(column,"_F_AVG", colNo )+" ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_F_TL_NULL", colNo) + " ,";
				colNo++;
			}
			/* DA - DATE 
			*/
			else if("DA".equals(columnDataType) )
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_DA_CT_DT", colNo )+" ,";
				// TO_CHAR turns the date extremes into text, so MIN and MAX come back as strings
				// such as 2020-01-31.
				if(MIN)
					tableStatsQuery+= 	" LTRIM(RTRIM(TO_CHAR(MIN("+ column+") , 'YYYY-MM-DD')))  AS "+getColumnAliasNameBySubString(column,"_DA_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" LTRIM(RTRIM(TO_CHAR(MAX("+ column+") , 'YYYY-MM-DD')))  AS "+getColumnAliasNameBySubString(column,"_DA_MAX", colNo )+" ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_DA_TL_NL", colNo) + " ,";
				colNo++;
			}
			/* TS - TIMESTAMP 
			*/
			else if("TS".equals(columnDataType) )
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_TS_CT_DT", colNo )+" ,";
				if(MIN)
					tableStatsQuery+= 	" LTRIM(RTRIM(TO_CHAR(MIN("+ column+") , 'YYYY-MM-DD HH24:MI:SS')))  AS "+getColumnAliasNameBySubString(column,"_TS_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" LTRIM(RTRIM(TO_CHAR(MAX("+ column+") , 'YYYY-MM-DD HH24:MI:SS')))  AS "+getColumnAliasNameBySubString(column,"_TS_MAX", colNo )+" ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_TS_TL_NL", colNo) + " ,";
				colNo++;
			}
			/*AT - Array
			*/
			else if("AT".equals(columnDataType) )
			{
				if(DISTINCT_COUNT)
					tableStatsQuery+= 	" CAST(COUNT(DISTINCT "+ column+") AS NUMBER(38,0)) AS "+getColumnAliasNameBySubString(column,"_AT_CNT_DIST", colNo )+" ," ;
				if(MIN)
					tableStatsQuery+= 	" MIN("+ column+")  AS "+getColumnAliasNameBySubString(column,"_AT_MIN", colNo )+" ,";
				if(MAX)
					tableStatsQuery+= 	" MAX("+ column+")  AS "+getColumnAliasNameBySubString(column,"_AT_MAX", colNo )+" ,";
				if(NO_OF_NULL)
					tableStatsQuery+=	" SUM(CASE WHEN " +column+ " IS NULL THEN CAST (1 as NUMBER(38,0)) ELSE 0 END) AS "+
										getColumnAliasNameBySubString(column,"_AT_TTAL_NL", colNo) + " ,";
				colNo++;
			}
		
		}
		// An empty string here means no column matched any type code, and the method then returns
		// null.
		if(tableStatsQuery!=null && !tableStatsQuery.equalsIgnoreCase(""))
		{
			// Every fragment ends in " ,", so dropping the last character removes the final comma
			// before FROM.
			tableStatsQuery = tableStatsQuery.substring(0, tableStatsQuery.length() - 1);
			// The database name is trimmed in the literal, but the table name literal is used as
			// passed.
			tableStatsQuery ="SELECT '"+databaseName.trim()+"' AS DATABASE_NAME, '"+tableName+"' AS TABLENAME, "+
							tableStatsQuery+" FROM "+databaseName.trim()+"."+tableName.trim();
			
			return tableStatsQuery;
		}
		return null;
	}
		
	
	/**
	 * Builds the alias column_colNo+suffix, cutting the column name so the alias
	 * is at most 30 characters long.
	 * @param columnName
	 * @param suffix
	 * @param colNo
	 * @return
	 */
	private String getColumnAliasNameBySubString(String columnName, String suffix,int colNo)
	{
		String finalAlias;
		// suffixLength counts the underscore, the digits of colNo and the suffix, which is the
		// part of the alias that is always kept.
		int suffixLength = suffix.length()+String.valueOf(colNo).length()+1;
		String possibleAlias =  columnName+"_"+colNo+suffix;
		// Example: column CUSTOMER_ACCOUNT_NUMBER (23 chars), suffix _CV_CONT_DT (11), colNo 1
		// gives a 36-char candidate. suffixLength is 13, so the first 17 characters
		// "CUSTOMER_ACCOUNT_" are kept, and the alias is CUSTOMER_ACCOUNT__1_CV_CONT_DT, exactly
		// 30 characters.
		if(possibleAlias.length() >= 30)
		{
			// A cut alias is always exactly 30 characters long. The cut needs suffix plus number
			// to stay shorter than 30, or substring gets a negative end.
			finalAlias=columnName.substring(0, 30-suffixLength)+"_"+colNo+suffix;
		}else
			finalAlias=possibleAlias;
		
		return finalAlias;
	}
	
	public String getTeradataAllColCompareQuery(String database, String tableName,List<String> columnList,String orderByClause )
	{
		String allColCompareQuery=null;
		// The list is built with a leading comma, and each column adds " col AS col," after it.
		String columnAliasString=",";
		if(columnList!=null && columnList.size()>0)
		{
			for(int i=0; i<columnList.size(); i++)
			{
				String column = columnList.get(i);
				columnAliasString+=(" "+column+" AS "+column+",");
			}
			// Both the leading and the trailing comma are stripped here, e.g. [A, B] turns ", A AS
			// A, B AS B," into " A AS A, B AS B".
			columnAliasString=columnAliasString.substring(1, columnAliasString.length()-1);
			// orderByClause is appended unchanged, so it must already be valid SQL text; a null
			// becomes the word null in the query.
			allColCompareQuery="SELECT '"+database.trim()+"' AS DATABASE_NAME, '"+tableName.trim()+"' AS TABLENAME, "+
								columnAliasString+" FROM "+ database.trim()+"."+tableName.trim()+" ORDER BY "+orderByClause;
		}
		// Returns null when the column list is null or empty.
		return allColCompareQuery;
	}

	
	/**
	 * Counts rows that appear in only one of the two tables, compared on the listed columns.
	 */
	public String getTeradataMinusQuery(String sourceDatabaseName, String sourceTableName,String targetDatabaseName, String targetTableName, List<String> columnList)
	{
		String tableMinusQuery=null;
		// Same comma trimming as the compare query, e.g. [A, B] becomes " A, B", used for all four
		// SELECTs.
		String columnString=",";
		if(columnList!=null && columnList.size()>0)
		{
			for(int i=0; i<columnList.size(); i++)
			{
				String column = columnList.get(i);
				columnString+=(" "+column+",");
			}
			columnString=columnString.substring(1, columnString.length()-1);
			
			// Target MINUS source and source MINUS target are combined with UNION, which also
			// drops duplicate rows. The single count is labelled with DB_TYPE 'TARGET' and an
			// alias made of up to the first 25 characters of the target table name plus _MINUS.
			tableMinusQuery = 
			"SELECT 'TARGET' AS DB_TYPE , '"+targetTableName+"' AS TABLE_NAME , CAST(COUNT(*) AS FLOAT) AS "+ 
			(targetTableName.length() >25 ? targetTableName.substring(0, 25):targetTableName)+ 
			"_MINUS FROM ( ( SELECT "+columnString+" FROM "+targetDatabaseName+"."+targetTableName+ 
			" MINUS SELECT "+columnString+" FROM "+
			sourceDatabaseName+"."+sourceTableName+") UNION "+ 
			"( SELECT "+columnString+" FROM "+
			sourceDatabaseName+"."+sourceTableName+" MINUS SELECT "+columnString+" FROM "+ 
			targetDatabaseName+"."+targetTableName+")) AS a";
			// Every generated minus query is also printed to standard error.
			System.err.println(" "+tableMinusQuery);
		}
		return tableMinusQuery;
	}
}
