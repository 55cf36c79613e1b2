/*
 * LoopBack model type used by the Booking, Janji and AppVersion repositories.
 */
package app.model;

import com.strongloop.android.loopback.Model;

public class Appointment extends Model {}
