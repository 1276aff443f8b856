// Helpers that the admin tool pages call.

// The form items of one name: none, one element or a list of them.
function toList(obj) {
  if (!obj) return [];
  if (obj.length === undefined || obj.tagName === 'SELECT') return [obj];
  return obj;
}

// True when a checkbox or radio button of the group is checked.
function isSelected(obj) {
  var list = toList(obj);
  for (var i = 0; i < list.length; i++) {
    if (list[i].checked) return true;
  }
  return false;
}

// Checks or unchecks every item of the group.
function setChecked(obj, checked) {
  var list = toList(obj);
  for (var i = 0; i < list.length; i++) {
    list[i].checked = checked;
  }
}

// Gives every item of the group the state of the "all" checkbox.
function syncChecked(all, obj) {
  setChecked(obj, all.checked);
}

// 1 to 15 printable characters without spaces.
function isValidPassword(pass) {
  return /^[\x21-\x7e]{1,15}$/.test(pass);
}

function trim(s) {
  return String(s).replace(/^\s+|\s+$/g, '');
}

// Puts the cursor into the first field of the archive search form.
function setArchive() {
  var form = document.forms[0];
  if (form && form.elements.length > 1) form.elements[1].focus();
}
