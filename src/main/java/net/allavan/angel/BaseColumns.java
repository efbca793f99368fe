package net.allavan.angel;

/**
 * Column name constants for a row's ID and a table's row count.
 */
public interface BaseColumns {
    
    /**
     * The unique ID for a row.
     */
    String _ID = "_id";
    
    /**
     * The number of rows in a table.
     */
    String _COUNT = "_count";
}
