package com.dalretec.jdbcspymysql;

import java.sql.ParameterMetaData;

class SpyLoader {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.4.0  $";

// -- Public methods --

/** Wrap a ParameterMetaData
 *
 * @param parameterMetaData parameterMetaData to wrap
 *
 * @param logger logger to use
 *
 * @return wrapped ParameterMetaData
 */
public static ParameterMetaData wrapParameterMetaData(
	ParameterMetaData parameterMetaData,
	SpyLogger logger
	) {
	// Hands the wrapping to SpyClassUtility.instance.
	return SpyClassUtility.instance.wrapParameterMetaData(
	parameterMetaData,
	logger);
}

}
