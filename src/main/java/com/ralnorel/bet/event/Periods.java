/*
 * Stores table columns as [name, chNode, muNode] triples, together with a parallel list of column
 * types. addColumn appends to both lists, so index i in each refers to the same column. getRow
 * transposes the triples: row 0 gives every name, row 1 every chNode and row 2 every muNode.
 */
package com.ralnorel.bet.event;

import java.util.ArrayList;

public class Periods
{
    public static final int SIMPLE = 0;
    public static final int HALF = 1;
    public static final int TOTAL = 2;
    public static final int SET = 3;

    private ArrayList<Integer> columnType = new ArrayList<Integer>();
    private ArrayList<ArrayList<String>> columns = new ArrayList<ArrayList<String>>();

    public void addColumn(String name, String chNode, String muNode, int type)
    {
        columnType.add(type);
        ArrayList<String> column = new ArrayList<String>();
        column.add(name);
        column.add(chNode);
        column.add(muNode);
        columns.add(column);
    }

    public int getColumnType(int index)
    {
        return columnType.get(index);
    }

    public int countColumns()
    {
        return columnType.size();
    }

    /**
     * index must be 0, 1 or 2, matching the three entries each column holds.
     */
    public ArrayList<String> getRow(int index)
    {
        ArrayList<String> row = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++)
        {
            row.add(columns.get(i).get(index));
        }
        return row;
    }
}
