// Stand-in for the ad service's UserProperties: holds what the game tells of its user.
package com.ironsource.mobilcore;

public class UserProperties {
	public enum Gender { MALE, FEMALE, BOTH }

	private int age = -1;
	private int ageRangeMin = -1;
	private int ageRangeMax = -1;
	private Gender gender;

	public void setAge(int age) { this.age = age; }

	public void setAgeRange(int min, int max) {
		ageRangeMin = min;
		ageRangeMax = max;
	}

	public void setGender(Gender gender) { this.gender = gender; }

	@Override
	public String toString() {
		return "age=" + age + " range=" + ageRangeMin + "-" + ageRangeMax + " gender=" + gender;
	}
}
