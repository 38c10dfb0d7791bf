/*
 * Enumerates dynamic levels from PPP to FFF, after DYNAMICS_NONE at ordinal zero.
 */
package app.model;

public enum DynamicsLevel
{
	DYNAMICS_NONE,
	PPP,
	PP,
	P,
	MP,
	MF,
	F,
	FF,
	FFF;
}
