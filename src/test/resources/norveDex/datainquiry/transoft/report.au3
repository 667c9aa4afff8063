# Stand-in for the AutoIt script that makes LicenseManager.exe write its two HTML reports, run by
# the AutoIt3.exe stand-in: copies the sample reports beside this script to <exe folder>/Reports\.
here=$(dirname "$0")
dir=$(dirname "$1")
cp "$here/ActiveUsers.htm" "$dir/Reports\\ActiveUsers.htm"
cp "$here/LicenseReport.htm" "$dir/Reports\\LicenseReport.htm"
