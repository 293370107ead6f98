/*
 * Builds a DAO-generator schema for five tables and writes the generated entity and DAO sources
 * into the app module. main creates the shared static schema, then calls each nested holder's
 * register, which adds one entity and keeps it in a static field so later holders can link to it.
 * UrlMonitor must register first: the header, post-parameter and keyword tables each add a
 * to-one/to-many pair on its id, and the data table joins to its Key column. Each run of main
 * regenerates the sources from this description.
 */
package com.talrazo.android.agentgenerator;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Index;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

/**
 * <em>schema</em> defines the tables and fields of the database.
 * <p>
 * On execution, it generates the DAO sources into app/src/main/java/com/talrazo/android/agent/.
 */
public final class AgentGenerator {

    /**
     * Shared by every register method and null until main assigns it, so calling any register
     * before main throws a NullPointerException.
     */
    private static Schema schema;

    private AgentGenerator() {
    }

    /**
     * UrlMonitor Table
     */
    private static final class UrlMonitor {
        /**
         * Read by the other holders when they add relations, so it has to be set before their
         * register runs.
         */
        private static Entity entity;
        /**
         * Kept so UrlMonitorData can join on the Key string instead of on the numeric id.
         */
        private static Property keyProperty;

        private static void register() {
            entity = schema.addEntity(UrlMonitor.class.getSimpleName());
            entity.addIdProperty();
            keyProperty = entity.addStringProperty("Key").notNull().getProperty();
            // Key is not null and gets a unique index, so no two monitors share a key, which is
            // what lets it serve as the join column for collected data rows.
            Index indexKey = new Index();
            indexKey.addProperty(keyProperty);
            indexKey.makeUnique();
            entity.addIndex(indexKey);
            entity.addBooleanProperty("Discovery").notNull();
            entity.addLongProperty("UpdatedTime").notNull();
            entity.addStringProperty("Label").notNull();
            entity.addStringProperty("Url").notNull();
            entity.addLongProperty("Interval").notNull();
            entity.addIntProperty("Timeout").notNull();
            entity.addStringProperty("Method").notNull();
            // Properties added without notNull, like this one, become nullable columns.
            entity.addStringProperty("PostType");
            entity.addStringProperty("PostContent");
            entity.addStringProperty("Username");
            entity.addStringProperty("Password");
            entity.addBooleanProperty("AuthoritativeDns").notNull();
            entity.addStringProperty("UserAgent");
            entity.addBooleanProperty("ContentModified").notNull();
            entity.addBooleanProperty("ContentChanged").notNull();
            entity.addBooleanProperty("KeywordsCaseSensitive").notNull();
            entity.addStringProperty("Regex");
        }

    }

    /**
     * UrlMonitorHeader Table
     */
    private static final class UrlMonitorHeader {

        private static Entity entity;

        private static void register() {
            entity = schema.addEntity(UrlMonitorHeader.class.getSimpleName());
            entity.addIdProperty();
            Property urlMonitorIdProperty = entity.addLongProperty("UrlMonitorId").notNull().getProperty();
            // The same UrlMonitorId property backs both directions: a to-one from each header to
            // its monitor and a to-many list of headers on the monitor.
            entity.addToOne(UrlMonitor.entity, urlMonitorIdProperty);
            UrlMonitor.entity.addToMany(entity, urlMonitorIdProperty);
            entity.addStringProperty("Name").notNull();
            entity.addStringProperty("Value").notNull();
        }

    }

    /**
     * UrlMonitorPostParam Table
     */
    private static final class UrlMonitorPostParam {

        private static Entity entity;

        private static void register() {
            entity = schema.addEntity(UrlMonitorPostParam.class.getSimpleName());
            entity.addIdProperty();
            Property urlMonitorIdProperty = entity.addLongProperty("UrlMonitorId").notNull().getProperty();
            // Same two-way link as the header table, through this table's own UrlMonitorId column.
            entity.addToOne(UrlMonitor.entity, urlMonitorIdProperty);
            UrlMonitor.entity.addToMany(entity, urlMonitorIdProperty);
            entity.addStringProperty("Name").notNull();
            entity.addStringProperty("Value").notNull();
        }

    }

    /**
     * UrlMonitorKeyword Table
     */
    private static final class UrlMonitorKeyword {

        private static Entity entity;

        private static void register() {
            entity = schema.addEntity(UrlMonitorKeyword.class.getSimpleName());
            entity.addIdProperty();
            Property urlMonitorIdProperty = entity.addLongProperty("UrlMonitorId").notNull().getProperty();
            // Keywords attach to their monitor the same way, one row per keyword value with its
            // Present flag.
            entity.addToOne(UrlMonitor.entity, urlMonitorIdProperty);
            UrlMonitor.entity.addToMany(entity, urlMonitorIdProperty);
            entity.addStringProperty("Value").notNull();
            entity.addBooleanProperty("Present").notNull();
        }

    }

    /**
     * UrlMonitorData Table
     */
    private static final class UrlMonitorData {

        private static Entity entity;

        private static void register() {
            entity = schema.addEntity(UrlMonitorData.class.getSimpleName());
            entity.addIdProperty();
            Property urlMonitorKeyProperty = entity.addStringProperty("UrlMonitorKey").notNull().getProperty();
            // A to-many joined on UrlMonitor.Key = UrlMonitorData.UrlMonitorKey; no to-one back is
            // added, so a data row refers to its monitor only through the key string.
            UrlMonitor.entity.addToMany(UrlMonitor.keyProperty, entity, urlMonitorKeyProperty);
            Property timeProperty = entity.addLongProperty("Time").notNull().getProperty();
            Property lastDataProperty = entity.addBooleanProperty("LastData").notNull().getProperty();
            // Unique over key, time and LastData together: for key "k" at Time 1000 one row with
            // LastData true and one with false may coexist, but a second row with the same three
            // values is rejected on insert.
            Index indexKeyTimeLastData = new Index();
            indexKeyTimeLastData.addProperty(urlMonitorKeyProperty);
            indexKeyTimeLastData.addProperty(timeProperty);
            indexKeyTimeLastData.addProperty(lastDataProperty);
            indexKeyTimeLastData.makeUnique();
            entity.addIndex(indexKeyTimeLastData);
            entity.addBooleanProperty("Discovery").notNull();
            // The measurement columns from here on are nullable, so a row can record an error
            // without timings or content data.
            entity.addIntProperty("StatusCode");
            entity.addStringProperty("Error");
            entity.addStringProperty("IPAddress");
            entity.addLongProperty("DnsStartTime");
            entity.addLongProperty("DnsEndTime");
            entity.addLongProperty("ConnectionStartTime");
            entity.addLongProperty("ConnectionEndTime");
            entity.addLongProperty("ExecutionTime");
            entity.addLongProperty("ContentStartTime");
            entity.addLongProperty("ContentEndTime");
            entity.addStringProperty("ContentHash");
            entity.addLongProperty("ContentLength");
            entity.addStringProperty("KeywordPresentFailed");
            entity.addStringProperty("KeywordNotPresentFailed");
            entity.addStringProperty("RegexFailed");
            entity.addStringProperty("RequestMessageHeader");
            entity.addStringProperty("ResponseMessageHeader");
        }

    }

    // constants for generating
    private final static String PACKAGE_NAME = "com.talrazo.android.agent.db";
    /**
     * Relative path, resolved against the working directory, so main has to run from a directory
     * whose parent holds the app module.
     */
    private final static String OUTPUT_DIR_NAME = "../app/src/main/java/";

    /**
     * Registers all entities and generates the DAO sources.
     */
    public static void main(String args[]) throws Exception {
        // 3 is the schema version handed to the generator, which carries it into the generated
        // code.
        schema = new Schema(3, PACKAGE_NAME);
        // Order matters: every later register reads UrlMonitor.entity, and UrlMonitorData also
        // reads UrlMonitor.keyProperty.
        UrlMonitor.register();
        UrlMonitorHeader.register();
        UrlMonitorPostParam.register();
        UrlMonitorKeyword.register();
        UrlMonitorData.register();
        // Generation happens only after all five entities and their relations are registered.
        new DaoGenerator().generateAll(schema, OUTPUT_DIR_NAME);
    }

}
