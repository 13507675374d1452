/*
 * Builds sample notifications for try-me mode by filling a Notification's fields with fixed
 * labels, made-up names, and random amounts, hours and dates. Callers go through
 * getFakeNotification. It first draws randomInt and then dispatches on a type code to one private
 * factory. The expense, purchase order, requisition and supplier invoice factories read that
 * shared randomInt to pick one of two canned variants, so they depend on it having been drawn
 * first. Most helpers share one static Random seeded from the thread's CPU time, while randomInt
 * and some dates use fresh Random instances.
 */
package com.draterio.notifyme.logic;

import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class FakeNotification extends Notification{
	
	/**
	 * Shared by the create helpers below and seeded once, when the class loads, with the current
	 * thread's CPU time in milliseconds from SystemClock.
	 */
	private static Random random = new Random(SystemClock.currentThreadTimeMillis());
	/**
	 * Holds the draw from randomInt() made by getFakeNotification, a value from 0 to 9. The
	 * two-variant factories show their first variant when it is below 5 and their second
	 * otherwise, giving roughly even odds.
	 */
	private static int randomInt = 0;
	
	private static String FAKE_EPOST = "info@sample.example";
	private static String FAKE_PHONE = "+00 00 000 00 00";
	private static String[] first_names = {"Sam", "Joe", "Jim", "Stan", "Jane", "Ellen"};
	private static String[] last_names = {"Miller", "Grant", "Simmons", "Lee", "Monet", "Ripley"};
	
	
	/**
	 * Picks first and last name independently, so there are 6 × 6 = 36 possible combinations, such
	 * as "Jane Lee".
	 */
	private static String createName(){
		return first_names[random.nextInt(first_names.length)] + " " + last_names[random.nextInt(last_names.length)];
	}
	
	/**
	 * Produces names of the form SAMP<d>.TRYME<d> with two independent digits from 0 to 9, such as
	 * "SAMP3.TRYME7".
	 */
	private static String createProjectName(){
		return "SAMP" + random.nextInt(10) + ".TRYME" + random.nextInt(10);
	}
	
	/**
	 * Divides a numerator of 100 to 10099 by a divisor of 1 to 10, so amounts range from 10.0 to
	 * 10099.0 and are not rounded. For example, draws of 500 and 2 give 600 / 3 = 200.0.
	 */
	private static double createValue(){
		return Double.valueOf(random.nextInt(10000) + 100) / Double.valueOf(random.nextInt(10) + 1);
	
	}
	/**
	 * Uses the same scheme for hours: 100 to 159 divided by 1 to 3, so roughly 33.33 to 159.0. For
	 * example, draws of 50 and 1 give 150 / 2 = 75.0.
	 */
	private static double createHrs(){
		return Double.valueOf(random.nextInt(60) + 100) / Double.valueOf(random.nextInt(3) + 1);
	
	}
	
	/**
	 * Weekly job hours are 10 to 49 divided by 1 to 3, so about 3.33 to 49.0. The later attendance
	 * difference against 40 is therefore negative unless the divisor is 1 and the numerator
	 * exceeds 40.
	 */
	private static double createWeekHrs(){
		return Double.valueOf(random.nextInt(40) + 10) / Double.valueOf(random.nextInt(3) + 1);
	
	}
	
	/**
	 * Rounds to two decimals by scaling by 100, rounding half up with Math.round, and dividing
	 * back. For example, 33.3333 becomes 3333.33, rounds to 3333 and returns 33.33.
	 */
	private static double roundTo2DP(double value){
		long factor = (long) Math.pow(10, 2);
		long tmp = Math.round(value * factor);
		return (double) tmp / factor;
	}
	
	/**
	 * Steps the current date back 1 to 3 whole months, then reports that month from its first day
	 * to its last. getActualMaximum handles month lengths and leap years, and the + 1 is needed
	 * because Calendar.MONTH is zero-based. Numbers are not zero-padded, so month 3 reads
	 * "3/1/<year> - 3/31/<year>".
	 */
	private static  String getDateRange(){
		
		
		Calendar c = Calendar.getInstance(); 
		c.add(Calendar.MONTH, (random.nextInt(3)+1)*-1);
		
		c.set(Calendar.DATE,1);
		String date1 = String.format("%1$s/%2$s/%3$s", c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
		c.set(Calendar.DATE,c.getActualMaximum(Calendar.DATE));
		String date2 = String.format("%1$s/%2$s/%3$s", c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
		return date1 + " - " + date2;
		
		
		
	}
	
	/**
	 * Steps back 1 to 3 months and picks a day from 1 to 28, which exists in every month. It then
	 * sets the day of week to Monday before reading the week number and start date. The end date
	 * is seven days later, so the range names eight calendar days inclusive. Returns {week number,
	 * range text}, and createFakeTimeAuthorization reads the two elements by those positions.
	 */
	private static  String[] getDate(){
		
		
		Calendar c = Calendar.getInstance(); 
		c.add(Calendar.MONTH, (random.nextInt(3)+1)*-1);
		
		c.set(Calendar.DATE,random.nextInt(28) + 1);
		c.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		String week = String.valueOf(c.get(Calendar.WEEK_OF_YEAR));
		String date1 = String.format("%1$s/%2$s/%3$s", c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
		c.add(Calendar.DATE,7);
		String date2 = String.format("%1$s/%2$s/%3$s", c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
		return new String[] {week,date1 + " - " + date2};
		
		
		
	}
	
	/**
	 * Draws randomInt before dispatching so the chosen factory sees a fresh variant choice. Codes
	 * 0 to 5 map to expense, purchase order, purchase requisition, supplier invoice, time reminder
	 * and time authorization. Any other code, including a negative one, falls back to an expense.
	 */
	protected static FakeNotification getFakeNotification(int type){
		FakeNotification notification;
		randomInt = randomInt();
		if(type == 0){
			notification = createFakeExpense();
		}else if(type == 1){
			notification = createFakePurchaseOrder();
		}else if(type == 2){
			notification = createFakePurchaseRequest();
		}else if(type == 3){
			notification = createFakeSupplierInvoice();
		}else if(type == 4){
			notification = createFakeTimeReminder();
		}else if(type == 5){
			notification = createFakeTimeAuthorization();
		}else{
			notification = createFakeExpense();
		}
		return notification;
	}
	
	private static FakeNotification createFakeExpense(){
		
		FakeNotification notification = new FakeNotification();
		
		notification.type = "Expense";
		notification.typeDescription = "Expense";
		// The id is the current epoch milliseconds modulo 100000000, shifted right by 6 (divided
		// by 64), giving 0 to 1562499; a remainder of 12345678 gives 192901. Notifications created
		// within the same 64 ms window get the same id. Each factory here uses this formula.
		long id = (new Date().getTime() % 100000000)  >> 6;
		notification.ifsId = "EX" + id;

		
		notification.identifierHeader = "CMP";
		notification.identifier = "Cloud & Lockhart";
		// Dated exactly one day earlier; 1000*60*60*24 = 86400000 ms fits in an int.
		notification.ifsDate = new Date(new Date().getTime() - 1000 * 60 * 60 * 24);
		
		
		notification.person1Role = "Employee";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		notification.person2 = "";
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
		notification.valueHeader = "Amount";
		notification.valueUnit = "USD";
		
		notification.purposeHeader = "Purpose";
		
		notification.informationHeader = "Expense information";
		
		notification.state = "Approved";
		
		notification.action1 = "Authorize";
		notification.action1StateName = "Authorized";
		notification.action2 = "";
		notification.action2StateName = "";
		notification.hasFollowUp = true;
		
		notification.followUpIeAddress = "";
		
		notification.companyId = "Cloud & Lockhart";
		
		notification.tryMe = true;
		
		
		// Both branches draw a random employee and amount, and the amount is independent of the
		// figures written in the information text.
		if(randomInt < 5){
			
			notification.person1 = createName(); 
			notification.purpose = "Education material";
			notification.information = "Other Expenses: Literature - 105.00 USD";
			notification.value = createValue();
			
		}else{
			
			notification.person1 = createName(); 
			notification.purpose = "Conference";
			// These lines end with carriage return plus line feed, while the other factories
			// separate lines with a line feed alone.
			notification.information = "Allowance: 36.00 USD" + "\r\n" +"Other Expenses: Travel cost - 869.00 USD" + "\r";
			notification.value = createValue();
		}
		return notification;
		
		
	}
	
	private static FakeNotification createFakeTimeReminder(){
		
		FakeNotification notification = new FakeNotification();
		
		// Uses the inherited TYPE_TIME_REMINDER constant instead of a literal and shows the month
		// range from getDateRange as the presentation id.
		notification.type = TYPE_TIME_REMINDER;
		notification.typeDescription = "Time Reminder";
		long id = (new Date().getTime() % 100000000)  >> 6;
		notification.ifsId = "TR" + id;
		notification.presentationId = getDateRange();
		
		
		notification.identifierHeader = "";
		notification.identifier = "";
		// Dated a random time from 0 to just under 24 hours ago, drawn from a fresh Random rather
		// than the shared one.
		notification.ifsDate = new Date(new Date().getTime() - new Random().nextInt(1000 * 60 * 60 * 24));
		
		
		notification.person1Role = "Employee";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		
		
		notification.valueHeader = "Amount";
		notification.valueUnit = "Not reported hours ";
		
		
		
		notification.informationHeader = "Detail information";
		
		
		notification.hasFollowUp = true;
		
		notification.companyId = "";
		
		notification.information = "No information available";
		
		notification.tryMe = true;
		
		
		
		
		
		notification.person2 = "";
		
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
	
		
		notification.purposeHeader = "";
		
		notification.state = "Not reported";
		
		// A reminder offers no actions, so the action names stay empty. The later assignments to
		// hasFollowUp and tryMe repeat earlier ones with the same values.
		notification.action1 = "";
		notification.action1StateName = "";
		notification.action2 = "";
		notification.action2StateName = "";
		notification.hasFollowUp = true;
		
		notification.followUpIeAddress = "";
		
		
		notification.purpose = "";
		
		notification.tryMe = true;
		
		
		notification.person1 = createName(); 
		// Random unreported hours from createHrs, stored without rounding.
		notification.value = createHrs();
	
		return notification;
		
		
	}
	
private static FakeNotification createFakeTimeAuthorization(){
		
	
	
		
		FakeNotification notification = new FakeNotification();
		
		notification.type = "TimeAuthorization";
		notification.typeDescription = "Time Report";
		long id = (new Date().getTime() % 100000000)  >> 6;
		
		
		
		// One getDate call supplies both week and period, and one weekHrs value feeds both the
		// information text and the value field, so they agree.
		String[] weekAndPeriod= getDate();
		double weekHrs = createWeekHrs();
		
		notification.ifsId = "TREP" + id;
		// Element 0 of getDate's result is the week number.
		notification.presentationId = "Week " + weekAndPeriod[0];
		
		
		notification.identifierHeader = "";
		notification.identifier = "";
		notification.ifsDate = new Date(new Date().getTime() - new Random().nextInt(1000 * 60 * 60 * 24));
		
		
		notification.person1Role = "Employee";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		
		
		notification.valueHeader = "Amount";
		notification.valueUnit = "Job hours ";
		
		
		
		notification.informationHeader = "Detail information";
		
		
		notification.hasFollowUp = true;
		
		notification.companyId = "";
		
		// The period text comes from element 1. Hours are shown rounded to two decimals, and the
		// attendance difference is weekHrs minus a 40-hour week, so 25.0 hours shows -15.0.
		notification.information = "Period : " + weekAndPeriod[1] + "\n\n" + "Projects : \n" + createProjectName() + " " + String.valueOf(roundTo2DP(weekHrs)) + " hrs \n\n\nAttendance (diff) : " + String.valueOf(roundTo2DP(weekHrs - 40));
		
		notification.tryMe = true;
		
		
		
		
		
		notification.person2 = "";
		
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
	
		
		notification.purposeHeader = "";
		
		notification.state = "Confirmed";
		
		notification.action1 = "Authorize";
		notification.action1StateName = "Authorized";
		notification.action2 = "";
		notification.action2StateName = "";
		// This overrides the true assigned earlier, so a time report ends up with no follow-up.
		notification.hasFollowUp = false;
		
		notification.followUpIeAddress = "";
		
		notification.purpose="";
		notification.tryMe = true;
		
		
		notification.person1 = createName(); 
		// The value keeps full precision; only the information text is rounded.
		notification.value = weekHrs;
		return notification;
		
		
	}
	
	
	private static FakeNotification createFakePurchaseOrder(){
		
		FakeNotification notification = new FakeNotification();
		
		notification.type = "PurchaseOrder";
		notification.typeDescription = "Purchase Order";
		long id = (new Date().getTime() % 100000000)  >> 6;
		notification.ifsId = "PO" + id;

		
		notification.identifierHeader = "Site";
		
		notification.ifsDate = new Date(new Date().getTime() - 1000 * 60 * 60 * 24);
		
		
		notification.person1Role = "Last revisioner";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		notification.person2 = "";
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
		notification.valueHeader = "Amount";
		notification.valueUnit = "USD";
		
		notification.purposeHeader = "Ordered for";
		
		notification.informationHeader = "Order line information";
		
		notification.state = "Planned";
		
		notification.action1 = "Authorize";
		notification.action1StateName = "Authorized";
		notification.action2 = "";
		notification.action2StateName = "";
		notification.hasFollowUp = true;
		
		notification.followUpIeAddress = "";
		
		notification.companyId = "Cloud & Lockhart";
		
		notification.tryMe = true;
		
		
		// The site identifier and order lines differ per variant. The order lines are fixed text,
		// while the amount comes from createValue.
		if(randomInt < 5){
			
			notification.identifier = "GBG-1";
			notification.person1 = createName();
			notification.purpose = "";
			notification.information = "Part       | Quantity | Plan. Del. | Amount" + '\n';
			notification.information +=""+ "Bridge 101 | 5pcs     | 01/11/2011 | USD 2500.00" +'\n';
			notification.information += "Bridge 202 | 5pcs     | 01/11/2011 | USD 3000.00" ;
			notification.value = createValue();
			
		}else{
			
			notification.identifier = "STH-2";
			notification.person1 = createName(); 
			notification.purpose = "";
			notification.information = "Part       | Quantity | Plan. Del. | Amount" + '\n';
			notification.information +=""+ "Bridge 101 | 2pcs     | 01/11/2011 | USD 1000.00" +'\n';
			notification.information += "Bridge 202 | 3pcs     | 01/11/2011 | USD 1800.00" ;
			notification.value = createValue();
		}
		return notification;
		
		
	}
	
	private static FakeNotification createFakePurchaseRequest(){
		
		FakeNotification notification = new FakeNotification();
		
		notification.type = "PurchaseRequisition";
		notification.typeDescription = "Purchase Requisition";
		long id = (new Date().getTime() % 100000000)  >> 6;
		notification.ifsId = "PR" + id;

		
		notification.identifierHeader = "Site";
		
		notification.ifsDate = new Date(new Date().getTime() - 1000 * 60 * 60 * 24);
		
		
		notification.person1Role = "Requisitioner";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		notification.person2 = "";
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
		notification.valueHeader = "Amount";
		notification.valueUnit = "USD";
		
		notification.purposeHeader = "Ordered for";
		
		notification.informationHeader = "Requisition line information";
		
		notification.state = "Released";
		
		notification.action1 = "Authorize";
		notification.action1StateName = "Authorized";
		notification.action2 = "";
		notification.action2StateName = "";
		notification.hasFollowUp = true;
		
		notification.followUpIeAddress = "";
		
		notification.companyId = "Cloud & Lockhart";
		
		notification.tryMe = true;
		
		
		// Picks the variant the same way as the purchase order. Each branch ends its single
		// requisition line with a trailing line feed.
		if(randomInt < 5){
			
			notification.identifier = "GBG-1";
			notification.person1 = createName();
			notification.purpose = "";
			notification.information = "Part               | Quantity | WR Date    | LO Date    | State" + '\n';
			notification.information +=""+ "Spring, Carburator | 7PCS     | 10/17/2011 | 10/14/2011 | Invent Order" +'\n';
			
			notification.value = createValue();
			
		}else{
			
			notification.identifier = "STH-2";
			notification.person1 = createName(); 
			notification.purpose = "";
			notification.information = "Part      | Quantity | WR Date    | LO Date    | State" + '\n';
			notification.information +=""+ "Bug Spray | 70l      | 10/17/2011 | 10/14/2011 | Invent Order" +'\n';
			notification.value = createValue();
		}
		return notification;
		
		
	}
	
	private static FakeNotification createFakeSupplierInvoice(){
		
		FakeNotification notification = new FakeNotification();
		
		notification.type = "SupplierInvoice";
		notification.typeDescription = "Supplier Invoice";
		long id = (new Date().getTime() % 100000000)  >> 6;
		// Here the id carries no prefix; the prefix appears only in presentationId, so id 192901
		// gives "192901" and "SI 192901".
		notification.ifsId = Long.toString(id);
		notification.presentationId = "SI " + Long.toString(id);
		
		// Only this factory sets ifsDateHeader, labelling the date as a planned payment date.
		notification.ifsDateHeader = "Planned Payment Date";
		notification.ifsDate = new Date(new Date().getTime() - 1000 * 60 * 60 * 24 );
		
		notification.person1Role = "Supplier";
		notification.person1Email = FAKE_EPOST;
		notification.person1Phone = FAKE_PHONE;
		
		notification.person2 = "";
		notification.person2Role = "";
		notification.person2Email = "";
		notification.person2Phone = "";
		
		notification.informationHeader = "Detail information";
		
		notification.valueHeader = "Amount to authorize";
		notification.valueUnit = "USD";
		
		notification.state = "AwaitAuth";
		
		notification.action1 = "Authorize";
		notification.action1StateName = "Authorized";
		notification.action2 = "";
		notification.action2StateName = "";
		notification.hasFollowUp = true;
		
		notification.followUpIeAddress = "";
		
		notification.companyId = "Cloud & Lockhart";
		
		notification.tryMe = true;
		

		
		if(randomInt < 5){
			
			// The supplier name, line amounts and attached document name are fixed per variant;
			// only the amount to authorize is random.
			notification.person1 = "Magnatech";
			notification.information = "Account | Cost center | Amount" + '\n';
			notification.information +=""+ "4021    | ADM         | 5000" +'\n';
			notification.information += "4022    | ADM         | 2500" +'\n'+'\n';
			// DateFormat.format accepts a Number as epoch milliseconds, so the long sum is
			// formatted directly. The due date is one day ahead, in the locale's short style.
			notification.information += "Due Date: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date().getTime() + 1000 * 60 * 60 * 24);
			notification.value = createValue();
			notification.documentNames = "invoice.pdf";
			
		}else{
			
			notification.person1 = "Computer IT Company"; 
			notification.information = "Account | Cost center | Amount" + '\n';
			notification.information +=""+ "4021    | ADM         | 200" +'\n';
			notification.information += "4022    | ADM         | 45" +'\n'+'\n';
			notification.information += "Due Date: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date().getTime() + 1000 * 60 * 60 * 24);
			notification.value = createValue();
			notification.documentNames = "invoicex.pdf";
			
		}
		// Appended for both variants. The invoice date is 126400000 ms (about 35.1 hours) ahead,
		// and the two notes are dated about 4.6 and 26.8 hours ahead, each shown as a short locale
		// date.
		notification.information += "\nInvoice Date: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date().getTime() + 126400000L); 
		notification.information += "\n\nNotes\n"+ "Date, Note\n";
		notification.information += DateFormat.getDateInstance(DateFormat.SHORT).format(new Date().getTime() + 16400000L) + ", Isn't it expensive\n";
		notification.information += DateFormat.getDateInstance(DateFormat.SHORT).format(new Date().getTime() + 96400000L) + ", We should negotiate\n";
		return notification;
		
		
	}
	
	
	
	/**
	 * Creates a new unseeded Random on each call instead of using the shared one, and returns a
	 * value from 0 to 9.
	 */
	private static int randomInt(){
		return new Random().nextInt(10);
	}

}
