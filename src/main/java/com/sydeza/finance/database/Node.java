/*
 * Builds a display tree over categories, accounts, transactions and splits, then filters, sorts
 * and totals it. init runs first and works top down: it links each child in allNodes to its parent
 * and copies the ID, name and balance from the wrapped category or account. filterBy or filterFlat
 * then fills filteredNodes, which is the list that findNodeByID, sortUsingComparator and calculate
 * walk, so a filter must run before those calls.
 */
package com.sydeza.finance.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Node {
    public Node[] allNodes;
    public ArrayList<Node> filteredNodes;
    public static final int ROOT = 0;
    public static final int TRANSACTION = 1;
    public static final int SPLIT = 2;
    public static final int CATEGORY = 3;
    public static final int ACCOUNT = 4;
    public static final int ACCOUNT_GROUP = 5;

    public static final int DAY = -1;
    public static final int EXPENSE = -2;
    public static final int INCOME = -3;
    public static final int TRANSFER = -4;
    public static final int BALANCE = -5;
    public static final int CASHFLOW = -6;

    public int type;
    public boolean disabled;// disabled nodes are left out of the parent's totals
    public long ID;
    public String comment;
    public int categoryIcon;
    public String categoryName;
    public double budget, maxAmount;
    public Date date;
    public Split split;
    public int familyIcon;
    public String familyName;
    public long familyID;
    public int payeeIcon;
    public String payeeName;
    public long payeeID;
    public int withdrawAccountIcon;
    public String withdrawAccountName;
    public int targetAccountIcon;
    public String targetAccountName;
    public double price;
    public double quantity, amount, tax, balance;
    public double withdrawAmount, targetAmount;
    public Transaction transaction;
    public Category category;
    public Node parent;
    public String name;
    public long categoryID;
    public AccountGroup group;
    public Account account;
    public ArrayList<String> filterCache;

    public void init() {
        this.ID = 0;
        disabled = false;
        categoryName = "";
        payeeName = "";
        familyName = "";
        withdrawAccountName = "";
        targetAccountName = "";
        // init recurses into allNodes without a null check, so even leaf nodes need an empty
        // array.
        for (Node node : allNodes) {
            node.init();
            node.parent = this;
        }
        // Only category nodes get a filterCache here, holding the upper-cased name and then the
        // comment, and both filters match only nodes that have one.
        if (type == CATEGORY) {
            this.ID = category.ID();
            this.name = DataBase.GetString(category.NameID);
            this.comment = DataBase.GetString(category.CommentID);
            filterCache = new ArrayList<>();
            filterCache.add(
                    this.name.toUpperCase());
            filterCache.add(
                    this.comment.toUpperCase());
        } else if (type == ACCOUNT) {
            this.ID = account.ID();
            this.balance = account.Balance;
        }
    }

    public Node findNodeByID(long ID) {
        // Searches filteredNodes only, so a node dropped by the last filter is not found, and the
        // first depth-first match wins.
        if (this.ID == ID)
            return this;
        for (final Node node : filteredNodes) {
            Node n = node.findNodeByID(ID);
            if (n != null)
                return n;
        }
        return null;
    }

    /**
     * A child stays if any of its descendants stayed, or if its type equals highlight and one of
     * its cached strings contains filter. contains is case-sensitive and the cache is upper-case,
     * so a lower-case letter in the filter never matches. For example, with highlight set to
     * CATEGORY, a category caching FOOD stays for the filter OO.
     */
    public void filterBy(final String filter, final int highlight) {
        filteredNodes = new ArrayList<>();
        for (final Node node : allNodes) {
            node.filterBy(filter, highlight);
            if (!node.filteredNodes.isEmpty()) {
                filteredNodes.add(node);
            } else if (node.type == highlight && node.filterCache != null) {
                for (String s : node.filterCache) {
                    if (s.contains(filter)) {
                        filteredNodes.add(node);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts all matches at one level: each child's surviving descendants move up into this list and
     * are cleared from the child, and then the child joins if it matches itself. An empty filter
     * instead restores the full child list at every level.
     */
    public void filterFlat(final String filter) {
        filteredNodes = new ArrayList<>();
        for (final Node node : allNodes) {
            node.filterFlat(filter);
            if (filter.isEmpty())
                filteredNodes = new ArrayList<>(Arrays.asList(allNodes));
            else {
                filteredNodes.addAll(node.filteredNodes);
                node.filteredNodes.clear();
                if (node.filterCache != null)
                    for (String s : node.filterCache)
                        if (s.contains(filter)) {
                            filteredNodes.add(node);
                            break;
                        }
            }
        }
    }

    public void sortUsingComparator(final Comparator<Node> cmp) {
        Collections.sort(filteredNodes, cmp);
        for (final Node node : filteredNodes) {
            node.sortUsingComparator(cmp);
        }
    }

    /**
     * Totals amount and quantity bottom up over filteredNodes, skipping disabled children. A node
     * with no filtered children keeps its own values, which is how leaf amounts reach their
     * parents.
     */
    public void calculate() {
        if (this.filteredNodes.size() > 0) {
            this.amount = 0;
            this.quantity = 0;
        }
        for (final Node node : filteredNodes) {
            node.calculate();
            if (!node.disabled) {
                this.amount += node.amount;
                this.quantity += node.quantity;
            }
        }
        // When one account side is zero, price is the other side's amount per unit: a targetAmount
        // of 150 over a quantity of 3 gives 50. When both sides are zero, the second assignment
        // wins.
        if (type == TRANSACTION) {
            if (transaction.WithdrawAccountID == 0 && quantity > 0)
                price = targetAmount / quantity;
            if (transaction.TargetAccountID == 0 && quantity > 0)
                price = withdrawAmount / quantity;
        }
    }
}
