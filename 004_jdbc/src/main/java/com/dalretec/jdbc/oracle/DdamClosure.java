/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalretec.jdbc.oracle;

class DdamClosure {
}
