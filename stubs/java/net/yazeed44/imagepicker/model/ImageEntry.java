// Stand-in for net.yazeed44 imagepicker's ImageEntry: only named as a type, no member is used.
package net.yazeed44.imagepicker.model;

public class ImageEntry {
}
