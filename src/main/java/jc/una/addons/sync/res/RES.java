/*
 * Empty class in the resource package; it declares no members.
 */
package jc.una.addons.sync.res;

public class RES
{

}
