package com.meltavex.cluster;

/**
 * Checked exception of the cluster agent and the cluster client.
 */
public class ClusterException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * Base of the two kinds below, and also thrown directly by ClusterCommon.
     */
    public ClusterException(String message)
    {
        super(message);
    }

    public ClusterException(Throwable cause)
    {
        super(cause);
    }

    public ClusterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The cluster can not be reached or read from ZooKeeper.
     */
    public static class ClusterConnException extends ClusterException
    {

        private static final long serialVersionUID = 1L;

        /**
         * There is no message-only constructor, so a connection failure always carries a cause.
         */
        public ClusterConnException(Throwable cause)
        {
            super(cause);
        }

        public ClusterConnException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * An operation on the cluster's servers failed.
     */
    public static class ClusterOpException extends ClusterException
    {

        private static final long serialVersionUID = 1L;

        /**
         * Unlike ClusterConnException, this one may be thrown without a cause.
         */
        public ClusterOpException(String message)
        {
            super(message);
        }

        public ClusterOpException(Throwable cause)
        {
            super(cause);
        }

        public ClusterOpException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
