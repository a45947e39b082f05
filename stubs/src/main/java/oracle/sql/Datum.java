/*
 * Stand-in for the JDBC driver's SQL value type (the driver can't be had here): the base of the
 * values that the stand-in database returns inside a collection.
 */
package oracle.sql;

public abstract class Datum
{
}
