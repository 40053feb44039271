/*
 * Holds one betting price. Its setters derive a numeric value, code parts and row_id from server
 * text. compareTo orders odds by filter, variation, row and order, which is the sort Event.addOdd
 * keeps. OrderByValue puts the numeric value before the row. Frozen and deleted state is set
 * together through setFrozen, and an odd stops being valid only when deleted.
 */
package com.ralnorel.bet.event;

import com.ralnorel.bet.Utils;

import java.util.Comparator;

public class Odd implements Comparable<Odd>, Cloneable
{
    /**
     * Same ordering as compareTo, except that valueNumber is compared between variation and row.
     * For example, within one filter and variation, value 2.5 sorts before 3.5 whatever their rows
     * are.
     */
    public static class OrderByValue implements Comparator<Odd>
    {
        OrderByValue() {}

        @Override
        public int compare(Odd lhs, Odd rhs)
        {
            int order = 0;

            if(lhs.filter != rhs.filter)
            {
                order = lhs.filter - rhs.filter;
            }
            else if(lhs.variation_id != rhs.variation_id)
            {
                order = lhs.variation_id - rhs.variation_id;
            }
            else if(lhs.valueNumber != rhs.valueNumber)
            {
                // Doubles return an explicit sign because subtracting and casting would truncate
                // small gaps: 2.5 - 2.0 would become 0.
                return lhs.valueNumber > rhs.valueNumber ? 1 : -1;
            }
            else if(lhs.row_id != rhs.row_id)
            {
                order = lhs.row_id - rhs.row_id;
            }
            else
            {
                order = lhs.order - rhs.order;
            }

            return order;
        }
    }

    public static OrderByValue orderByValue = new OrderByValue();

    public int id;

    public int event;
    
    public int variation_id;

    public String code;
    public String code_start;
    public int code_order;
    
    public String value;
    public double valueNumber;

    public int group;

    public int order;
    public int filter;
    public int row_id;

    public String filter_name;
    public String variation_name;
    public String tag_titles;

    public String additional;
    public double additionalRaw;

    public String team_player_1_name;
    public String team_player_2_name;
    public int team_players_id;
    public int team_players_order_id;

    public int team;

    public int player_team;

    public String team_name;
    public String team_name2;

    /**
     * A player_team of -1 means the team is taken from the code instead.
     */
    public int getTeam()
    {
        return player_team == -1 ? getTeamFromCode() : player_team;
    }

    /**
     * Stores "" for null or "0".
     */
    public void setAdditional(String a)
    {
        if (a == null || a.equals("0"))
        {
            additional = "";
        }
        else
        {
            additional = a;
        }
    }

    /**
     * Unparseable text or null gives valueNumber 0. Double.parseDouble throws on both, and the
     * catch handles them.
     */
    public void setValue(String v)
    {
        value = v;

        try
        {
            valueNumber = Double.parseDouble(v);
        }
        catch (Exception e)
        {
            valueNumber = 0;
        }
    }

    /**
     * filter_name and team_name2 must be set before an "ODD_PLR_TTL" code arrives, because
     * contains throws on a null argument. The ODD_S and ODD_REG_S checks run last, so their row_id
     * wins over the player row set above.
     */
    public void setCode(String newCode)
    {
        code = newCode;
        code_start = newCode;
        code_order = 0;

        if (player_team != -1)
        {
            if (code.endsWith("UND"))
            {
                code_order = -1;
                // Removes the suffix and one separator character, so "ODD_TTL_UND" gives
                // "ODD_TTL".
                code_start = code.substring(0, code.length() - 4);
            }
            else if (code.endsWith("OVR"))
            {
                code_order = 1;
                code_start = code.substring(0, code.length() - 4);
            }
            else
            {
                code_start = code;
            }
        }

        if (code.startsWith("ODD_PLR_TTL"))
        {
            if (!filter_name.contains(team_name2))
            {
                filter_name = String.format("%s %s", team_name2, filter_name);
                // Recomputed from the prefixed name, so each player's totals form their own group.
                group = filter_name.hashCode();
            }
        }

        if (code.startsWith("ODD_PLR_S"))
        {
            row_id = team_players_order_id;
            code_start = "ODD_PLR_S";
        }

        // "ODD_S1" qualifies because its length is 5 + 1 and it ends in '1', so it gets row 100.
        // "ODD_REG_SX" gets row 300.
        if (codeAs(code, "ODD_S"))
        {
            row_id = 100;
        }
        else if (codeAs(code, "ODD_REG_S"))
        {
            row_id = 300;
        }
    }

    /**
     * Special odds group by variation_id, and all other odds use group.
     */
    public int Group()
    {
        return filter == Filter.Special ? variation_id : group;
    }

    public boolean IsNewOutright()
    {
        return filter == Filter.Special;
    }

    /**
     * "ODD_SX" with match "ODD_S" gives 1. The values 0, 1 and 2 are the orders
     * Event.getMainAsOldJson reads as team1, draw and team2. Any other shape gives -1.
     */
    public int orderFrom(String code, String match)
    {
        if (code.startsWith(match) && code.length() == match.length() + 1)
        {
            char c = code.charAt(match.length());

            if (c == '1')
                return 0;
            else if (c == 'X')
                return 1;
            else if (c == '2')
                return 2;

        }

        return -1;
    }

    private boolean codeAs(String code, String match)
    {
        if (code.startsWith(match))
        {
            if (code.length() == match.length() + 1)
            {
                char c = code.charAt(match.length());

                if (c == '1' || c == '2' || c == 'X')
                    return true;
            }
        }

        return false;
    }

    public boolean live = false;
    public int odd_order_id;
    public String event_title = "";
    public String tournament_title = "";

    /**
     * A non-empty variation_name comes first, then a non-empty tag_titles, then filter_name.
     */
    public String FilterName()
    {
        if (Utils.isNotEmpty(variation_name))
            return variation_name;

        if (Utils.isNotEmpty(tag_titles))
            return tag_titles;

        return filter_name;
    }

    /**
     * Object.clone makes a shallow copy, so String fields are shared with the original.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();

            return null;
        }
    }


    /**
     * Suspending the event freezes all of its odds without touching their own flags.
     */
    public boolean frozen(Event e)
    {
        return frozen || deleted || e.suspend;
    }

    public boolean valid()
    {
        return !deleted;
    }

    private boolean frozen;
    private boolean deleted;

    public void setFrozen(boolean frozen, boolean deleted)
    {
        this.frozen = frozen;
        this.deleted = deleted;
    }

    /**
     * The int subtractions give the order Collections.sort uses in Event.addOdd.
     */
    @Override
    public int compareTo(Odd another)
    {
        int order = 0;

        if(filter != another.filter)
        {
            order = filter - another.filter;
        }
        else if(variation_id != another.variation_id)
        {
            order = variation_id - another.variation_id;
        }
        else if(row_id != another.row_id)
        {
            order = row_id - another.row_id;
        }
        else
        {
            order = this.order - another.order;
        }

        return order;
    }

    /**
     * The first '1' or '2' in the code decides the result, so "ODD_S2" gives 1. A null code
     * throws, which the catch turns into -1.
     */
    public int getTeamFromCode()
    {
        try
        {
            for (int i = 0; i < code.length(); i++)
            {
                if (code.charAt(i) == '1')
                {
                    return 0;
                }
                else if (code.charAt(i) == '2')
                {
                    return 1;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    public String getTeamName()
    {
        if (team_name != null)
            return team_name;
        return null;
    }
}
