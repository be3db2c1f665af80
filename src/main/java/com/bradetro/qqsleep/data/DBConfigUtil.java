/*
 * Standalone entry point that has ORMLite's config utility write the table configuration file
 * ormlite_config.txt.
 */
package com.bradetro.qqsleep.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DBConfigUtil extends OrmLiteConfigUtil {

    public static void main(String[] args) throws SQLException, IOException {
        writeConfigFile("ormlite_config.txt");
    }
}
