/*
 * LoopBack model type with no fields or methods of its own.
 */
package app.model;

import com.strongloop.android.loopback.Model;

public class Clinic extends Model {}
